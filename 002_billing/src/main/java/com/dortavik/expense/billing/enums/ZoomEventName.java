package com.dortavik.expense.billing.enums;

/**
 * events of zoom's payout topic
 */
public enum ZoomEventName {
  TRIP_PAYOUT,
  PRS_PAYOUT,
  DRS_PAYOUT
}
