package com.dortavik.expense.billing.exceptions;

import lombok.Getter;
import org.slf4j.helpers.MessageFormatter;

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

  /**
   * Message from a format and its arguments; callers write the format either way, with {@code {}}
   * (as in log lines) or with {@code %s}.
   */
  public ExpenseBillingException(String format, Object... args) {
    this(format.contains("{}") ? MessageFormatter.arrayFormat(format, args).getMessage()
        : String.format(format, args));
  }

  public ExpenseBillingException(Throwable cause) {
    super(cause);
    this.appErrorMessage = cause.getMessage();
  }
}
