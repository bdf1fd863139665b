/*
 * Internal event kinds set on BaseEventPayload.eventType: contract tag and untag.
 */
package com.dortavik.expense.billing.enums;

public enum InternalEventType {
  RLH_CONTRACT_TAG,
  RLH_CONTRACT_UN_TAG
}
