/*
 * Fixed-charge breakdown: cost per labour, commission as both amount and percent, cargo handling
 * charges, and a list of FaujiAdditionalChargeDTO items.
 */
package com.dortavik.expense.billing.dto.fauji;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FaujiBookFixedChargeDTO {

  private BigDecimal costPerLabour;
  private BigDecimal commission;
  private BigDecimal commissionPercent;
  private BigDecimal cargoHandlingCharges;
  private List<FaujiAdditionalChargeDTO> otherCharges;
}
