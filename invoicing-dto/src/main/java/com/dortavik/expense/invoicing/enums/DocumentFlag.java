/*
 * Lists flag values for a document: NONE plus three named concerns.
 */
package com.dortavik.expense.invoicing.enums;

public enum DocumentFlag {
  NONE,
  NO_TEXT_MATCH,
  SUSPICIOUS,
  UNCLEAR
}
