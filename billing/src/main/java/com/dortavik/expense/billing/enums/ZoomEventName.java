/*
 * Names the three payout events that a ZoomBaseMessage can carry.
 */
package com.dortavik.expense.billing.enums;

public enum ZoomEventName {
  TRIP_PAYOUT,
  PRS_PAYOUT,
  DRS_PAYOUT
}
