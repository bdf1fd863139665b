/*
 * Payment statuses, each with a display label that writes the constant's name with spaces in place
 * of underscores.
 */
package com.dortavik.expense.payment.enums;

public enum  PaymentEntityStatus {
  SCHEDULED("SCHEDULED"), READY_FOR_PAYMENT("READY FOR PAYMENT"),
  PAYMENT_INITIATED("PAYMENT INITIATED"), PAID("PAID"), PAYMENT_FAILED("PAYMENT FAILED");

  private String displayName;

  PaymentEntityStatus(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
