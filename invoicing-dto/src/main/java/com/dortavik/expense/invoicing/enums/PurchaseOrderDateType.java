/*
 * Selects which date of a purchase order is meant: the delivery date or the invoice date.
 */
package com.dortavik.expense.invoicing.enums;

public enum PurchaseOrderDateType {
  DELIVERY_DATE,
  INVOICE_DATE
}
