/*
 * Carries minimum-guarantee figures as a plain Lombok bean, buildable by builder or either
 * constructor; no amount is computed here.
 */
package com.dortavik.expense.billing.dto.partner;

import com.dortavik.expense.billing.enums.Duration;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class MinimumGuaranteeDetailDTO {

  /**
   * Boxed Booleans, so each flag may be null when unset.
   */
  private Boolean applicability;
  private Boolean applied;
  private Boolean breached;
  private Duration duration;
  private BigDecimal minimumGuaranteeAmount;
  private BigDecimal chargeAmount;

}
