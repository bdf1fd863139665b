/*
 * Lists the statuses an estimate's matching can hold, from CREATED through match results to
 * approval and rejection outcomes.
 */
package com.dortavik.expense.invoicing.enums;

public enum EstimateMatchingStatus {
  CREATED,
  MATCHED,
  MISMATCHED,
  APPROVED,
  REJECTED,
  ESTIMATE_REJECTED
}
