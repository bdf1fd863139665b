/*
 * Kinds of payable document, each carrying the human-readable name returned by getDisplayName for
 * display.
 */
package com.dortavik.expense.payment.enums;

public enum  PayableEntityType {
  INVOICE("Invoice"), CREDIT_NOTE("Credit Note"),
  DEBIT_NOTE("Debit Note"), ADVANCE_PAYMENT("Advance Payment"), ADVANCE_COLLECTION("Advance Collection");

  private String displayName;

  public String getDisplayName() {
    return displayName;
  }

  PayableEntityType(String displayName) {
    this.displayName = displayName;
  }
}
