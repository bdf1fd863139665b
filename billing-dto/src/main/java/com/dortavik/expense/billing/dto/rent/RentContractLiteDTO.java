/*
 * Contract code with effective, expiry and possession dates as Long values; any of them may be
 * null.
 */
package com.dortavik.expense.billing.dto.rent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RentContractLiteDTO {

  private String contractCode;
  private Long effectiveDate;
  private Long expiryDate;
  private Long possessionDate;
}
