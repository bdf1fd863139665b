/*
 * Names two charge aggregation tasks, Minimum Guarantee and Run Sheet ODA, each with its display
 * name.
 */
package com.dortavik.expense.billing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ChargeAggregationTaskType {
  MINIMUM_GUARANTEE("Minimum Guarantee"),
  RUN_SHEET_ODA("Run Sheet ODA");

  private final String displayName;
}
