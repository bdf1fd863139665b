/*
 * Tells an estimate apart from a note.
 */
package com.dortavik.expense.invoicing.enums;

public enum EstimateEntityType {
  ESTIMATE, NOTE
}
