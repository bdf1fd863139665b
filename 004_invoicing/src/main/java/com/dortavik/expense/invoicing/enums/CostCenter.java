package com.dortavik.expense.invoicing.enums;

public enum CostCenter {
  ;

  public String getDisplayName() {
    return name();
  }
}
