/*
 * Message text for failed format validation.
 */
package com.dortavik.expense.billing.constants;

public final class ResponseMessage {


  public static final String INVALID_FORMAT = "Invalid format";



}
