/*
 * Two calculation types: fixed and dependent.
 */
package com.dortavik.expense.billing.enums.bp;

public enum CalculationType {
  FIXED,
  DEPENDENT
}
