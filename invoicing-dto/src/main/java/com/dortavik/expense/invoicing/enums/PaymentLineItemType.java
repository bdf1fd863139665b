/*
 * Names the two payment line item kinds, each with a readable label that getDetail returns.
 */
package com.dortavik.expense.invoicing.enums;

public enum PaymentLineItemType {

  SD("Security Deposit"), PP("Pre payment");

  private String detail;

  PaymentLineItemType(String detail) {
    this.detail = detail;
  }

  public String getDetail() {
    return detail;
  }

}
