package com.dortavik.expense.invoicing.enums;

/**
 * The only purchase order type; every purchase order is STANDARD.
 */
public enum PurchaseOrderType {
  STANDARD
}
