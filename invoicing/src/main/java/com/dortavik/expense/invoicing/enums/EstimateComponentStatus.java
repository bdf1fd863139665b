/*
 * Component statuses; NoteComponent stores them by name.
 */
package com.dortavik.expense.invoicing.enums;

public enum EstimateComponentStatus {
  CREATED,
  REJECTED
}
