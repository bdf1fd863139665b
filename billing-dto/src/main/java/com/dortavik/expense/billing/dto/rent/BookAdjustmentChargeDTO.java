/*
 * Describes one adjustment charge: a required reason and amount, with optional display text and
 * remarks.
 */
package com.dortavik.expense.billing.dto.rent;

import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BookAdjustmentChargeDTO {

  @NotNull
  private AdjustmentChargeReason reason;
  /**
   * Neither text field has constraints, so either may be null.
   */
  private String reasonDisplayText;
  private String remarks;
  /**
   * No sign or scale limit applies, so zero and negative amounts pass.
   */
  @NotNull
  private BigDecimal chargeAmount;
}
