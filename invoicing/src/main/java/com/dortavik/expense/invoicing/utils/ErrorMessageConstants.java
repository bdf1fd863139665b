/*
 * Message templates for String.format, each filled with the estimate number through its single %s.
 */
package com.dortavik.expense.invoicing.utils;

public class ErrorMessageConstants {

  public static final String NO_ESTIMATE_WITH_NUMBER = "No Estimate exists with number %s";
  public static final String NO_ACTIVE_COMPONENTS = "No Active Components exist for estimate %s";
}
