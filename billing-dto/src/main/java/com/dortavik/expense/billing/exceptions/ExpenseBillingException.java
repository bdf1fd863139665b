/*
 * Unchecked billing error with an optional numeric code and a message; only the two-argument
 * constructor sets the code, so it is null otherwise.
 */
package com.dortavik.expense.billing.exceptions;

import lombok.Getter;
import org.slf4j.helpers.MessageFormatter;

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
   * Uses SLF4J {} placeholders when the format contains them, else String.format, so ("Book {}
   * missing", "B1") and ("Book %s missing", "B1") both give "Book B1 missing"; a null format
   * throws NullPointerException.
   */
  public ExpenseBillingException(String format, Object... args) {
    this(format.contains("{}") ? MessageFormatter.arrayFormat(format, args).getMessage()
        : String.format(format, args));
  }

  /**
   * super(cause) makes getMessage the cause's toString, while appErrorMessage keeps
   * cause.getMessage(), which can be null.
   */
  public ExpenseBillingException(Throwable cause) {
    super(cause);
    this.appErrorMessage = cause.getMessage();
  }
}
