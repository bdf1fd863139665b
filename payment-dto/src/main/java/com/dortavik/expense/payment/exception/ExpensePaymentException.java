/*
 * Unchecked exception that carries an application error code and message alongside the standard
 * exception message.
 */
package com.dortavik.expense.payment.exception;

public class ExpensePaymentException extends RuntimeException {

  private Integer appErrorCode;
  private String appErrorMessage;

  public ExpensePaymentException(Integer appErrorCode, String appErrorMessage) {
    super(appErrorMessage);
    this.appErrorCode = appErrorCode;
    this.appErrorMessage = appErrorMessage;
  }

  /**
   * Leaves appErrorCode null, so callers of getAppErrorCode must handle a missing code.
   */
  public ExpensePaymentException(String appErrorMessage) {
    super(appErrorMessage);
    this.appErrorMessage = appErrorMessage;
  }

  public Integer getAppErrorCode() {
    return appErrorCode;
  }

  public String getAppErrorMessage() {
    return appErrorMessage;
  }

  public void setAppErrorCode(Integer appErrorCode) {
    this.appErrorCode = appErrorCode;
  }

  /**
   * Changes only the stored field; getMessage keeps the text given to the constructor.
   */
  public void setAppErrorMessage(String appErrorMessage) {
    this.appErrorMessage = appErrorMessage;
  }
}
