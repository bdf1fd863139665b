/*
 * Records one charge-level change: the charge type, the amount changed, whether it is a fixed
 * charge, and a creation time.
 */
package com.dortavik.expense.billing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeLogComponentDTO {

  private String chargeType;
  private BigDecimal changeAmount;
  private Boolean isFixedCharge;
  private Long createAt;

  /**
   * Lombok still generates getIsFixedCharge for this Boolean wrapper; this method exposes the same
   * field under the is-prefix name and can return null.
   */
  public Boolean isFixedCharge() {
    return isFixedCharge;
  }
}
