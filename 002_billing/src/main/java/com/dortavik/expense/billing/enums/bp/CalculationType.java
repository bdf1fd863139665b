package com.dortavik.expense.billing.enums.bp;

/**
 * a partner commercial is a fixed amount or depends on the consignments
 */
public enum CalculationType {
  FIXED,
  DEPENDENT
}
