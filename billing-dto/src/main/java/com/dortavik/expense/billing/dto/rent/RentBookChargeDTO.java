/*
 * One rent charge line: type, BigDecimal amount and free-text remarks, unlike
 * FaujiAdditionalChargeDTO, whose amount is a String.
 */
package com.dortavik.expense.billing.dto.rent;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RentBookChargeDTO {

  private String chargeType;
  private BigDecimal chargeAmount;
  private String remarks;
}
