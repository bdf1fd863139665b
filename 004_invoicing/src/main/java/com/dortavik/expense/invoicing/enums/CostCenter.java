package com.dortavik.expense.invoicing.enums;

public enum CostCenter {
  ADMIN,
  FINANCE,
  IT,
  OPERATIONS;

  public String getDisplayName() {
    return name();
  }
}
