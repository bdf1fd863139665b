package com.dortavik.expense.billing.exceptions;

import lombok.Getter;

/**
 * Error of the billing service; the exception handler answers it with its code (an HTTP status
 * where it is one) and message.
 */
@Getter
public class ExpenseBillingException extends RuntimeException {

  private Integer appErrorCode;

  private String appErrorMessage;

  public ExpenseBillingException(Integer appErrorCode, String appErrorMessage) {
    super(appErrorMessage);
    this.appErrorCode = appErrorCode;
    this.appErrorMessage = appErrorMessage;
  }

  public ExpenseBillingException(String appErrorMessage) {
    super(appErrorMessage);
    this.appErrorMessage = appErrorMessage;
  }

  public ExpenseBillingException(String format, Object... args) {
    this(String.format(format, args));
  }

  public ExpenseBillingException(Throwable cause) {
    super(cause);
    this.appErrorMessage = cause.getMessage();
  }
}
