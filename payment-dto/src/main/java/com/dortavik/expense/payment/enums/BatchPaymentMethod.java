/*
 * Lists the batch payment methods, each with a display description, a manual-handling flag and the
 * broader PaymentMethod it falls under. It also maps a PaymentMethod back to a batch method.
 * CHEQUE and DD are manual and map one-to-one, while NEFT, IMPS and RTGS all share EFT.
 */
package com.dortavik.expense.payment.enums;

import com.dortavik.vms.enums.PaymentMethod;

public enum BatchPaymentMethod {

  CHEQUE("Cheque", true, PaymentMethod.CHEQUE),
  NEFT("National Electronic Funds Transfer", false, PaymentMethod.EFT),
  IMPS("Immediate Payment Service", false, PaymentMethod.EFT),
  RTGS("Real Time Gross Settlement", false, PaymentMethod.EFT),
  DD("Demand Draft", true, PaymentMethod.DD);

  private String description;
  private boolean isManual;
  private PaymentMethod paymentMethod;

  /**
   * Only DD and CHEQUE map back to a single constant. EFT, or any other method, returns the
   * caller's default, so EFT with default IMPS gives IMPS. A null paymentMethod makes the switch
   * throw NullPointerException.
   */
  public static BatchPaymentMethod getByPaymentMethod(PaymentMethod paymentMethod, BatchPaymentMethod defaultBatchPaymentMethod) {
    switch (paymentMethod) {

      case DD:
        return BatchPaymentMethod.DD;
      case CHEQUE:
        return BatchPaymentMethod.CHEQUE;
      default:
        return defaultBatchPaymentMethod;
    }
  }

  public String getDescription() {
    return description;
  }

  public boolean isManual() {
    return isManual;
  }

  public PaymentMethod getPaymentMethod() {
    return paymentMethod;
  }

  private BatchPaymentMethod(String description, boolean isManual, PaymentMethod paymentMethod) {
    this.description = description;
    this.isManual = isManual;
    this.paymentMethod = paymentMethod;
  }
}
