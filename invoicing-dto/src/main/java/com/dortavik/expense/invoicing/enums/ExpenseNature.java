/*
 * Marks an expense as CAPEX or OPEX.
 */
package com.dortavik.expense.invoicing.enums;

public enum ExpenseNature {
  CAPEX,
  OPEX
}
