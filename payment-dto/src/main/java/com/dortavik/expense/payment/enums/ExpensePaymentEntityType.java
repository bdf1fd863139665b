/*
 * Entity kinds for expense payments, with payment batch as the only one.
 */
package com.dortavik.expense.payment.enums;

public enum ExpensePaymentEntityType {
  PAYMENT_BATCH;
}
