package com.dortavik.expense.invoicing.enums;

/** Departments that expenses are charged to. */
public enum CostCenter {
  IT,
  OPERATIONS;

  public String getDisplayName() {
    return name();
  }
}
