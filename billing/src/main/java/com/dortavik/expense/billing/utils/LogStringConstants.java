/*
 * Holds one shared generic error message; the throwing constructor blocks even reflective
 * instantiation.
 */
package com.dortavik.expense.billing.utils;

public final class LogStringConstants {

  public static final String ERROR_SOMETHING_WENT_WRONG = "Something Went Wrong!";

  private LogStringConstants() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }
}
