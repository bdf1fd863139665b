/*
 * Lists cost center values; getDisplayName returns the constant name unchanged, for example "IT".
 */
package com.dortavik.expense.invoicing.enums;

public enum CostCenter {
  IT,
  OPERATIONS;

  public String getDisplayName() {
    return name();
  }
}
