/*
 * Period granularities with an explicit order from 1 for DAY to 5 for NONE, kept apart from
 * ordinal(), which runs from 0.
 */
package com.dortavik.expense.billing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Duration {
  DAY(1),
  WEEK_OF_MONTH(2),
  FORTNIGHT(3),
  MONTH(4),
  NONE(5);

  private final int order;
}
