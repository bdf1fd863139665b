/*
 * Names of event message headers for payload type, replay timestamp and original topic, plus one
 * payload type value.
 */
package com.dortavik.expense.invoicing.utils;

public class EventConstants {

  public static final String PAYLOAD_TYPE_HEADER_KEY = "payload_type";
  public static final String NON_CONTRACTED_EXPENSE_EVENT = "NON_CONTRACTED_EXPENSE_EVENT";
  public static final String REPLAY_TIMESTAMP_HEADER_KEY = "replay_timestamp";
  public static final String ORIGINAL_TOPIC_NAME = "original_topic_name";
}
