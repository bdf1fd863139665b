/*
 * One extra charge with type and reason; chargeAmount is a String, so callers must parse it before
 * any arithmetic.
 */
package com.dortavik.expense.billing.dto.fauji;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FaujiAdditionalChargeDTO {

  private String chargeType;
  private String chargeReason;
  private String chargeAmount;
}
