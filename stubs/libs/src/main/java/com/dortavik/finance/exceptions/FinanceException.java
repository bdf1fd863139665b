// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.exceptions;

import lombok.Getter;

/**
 * Error raised by the library; the services' exception handlers turn it into a {@code Response}.
 */
@Getter
public class FinanceException extends RuntimeException {

  private final Integer appErrorCode;

  private final String appErrorMessage;

  public FinanceException(Integer appErrorCode, String appErrorMessage) {
    super(appErrorMessage);
    this.appErrorCode = appErrorCode;
    this.appErrorMessage = appErrorMessage;
  }
}
