package com.dortavik.expense.invoicing.enums;

/** Departments that expenses are charged to. */
public enum CostCenter {
  ADMIN,
  FINANCE,
  HR,
  IT,
  OPERATIONS;

  public String getDisplayName() {
    return name();
  }
}
