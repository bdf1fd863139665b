/*
 * Event header key and payload type names, held as static strings.
 */
package com.dortavik.expense.billing.constants;

public class EventConstants {

  /**
   * Key string for a payload type header.
   */
  public static final String PAYLOAD_TYPE_HEADER_KEY = "payload_type";

  /**
   * Each value here repeats its constant's name.
   */
  public static final String CHANGE_LOG_CREATED = "CHANGE_LOG_CREATED";

  public static final String PARTNER_CONTRACT_FAN_OUT = "PARTNER_CONTRACT_FAN_OUT";
}
