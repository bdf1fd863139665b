/*
 * Distinguishes the two invoice kinds, ESTIMATE and MANUAL.
 */
package com.dortavik.expense.invoicing.enums;

public enum InvoiceType {
  ESTIMATE,
  MANUAL
}
