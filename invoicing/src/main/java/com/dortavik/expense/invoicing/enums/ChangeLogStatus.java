/*
 * Status of a change log record: CREATED or CONSUMED.
 */
package com.dortavik.expense.invoicing.enums;

public enum ChangeLogStatus {
  CREATED,
  CONSUMED
}
