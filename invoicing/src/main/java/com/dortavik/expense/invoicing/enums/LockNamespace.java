/*
 * Names lock namespaces; INVOICE_NUMBER_UPDATE is its only constant.
 */
package com.dortavik.expense.invoicing.enums;

public enum LockNamespace {
  INVOICE_NUMBER_UPDATE
}
