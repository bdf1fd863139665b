/*
 * Two book types, contracted and spot, each with a display label.
 */
package com.dortavik.expense.billing.enums.rlhfeeder;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum RlhFeederBookType {
  CONTRACTED("Contracted"),
  SPOT("Spot");

  private final String displayName;
}
