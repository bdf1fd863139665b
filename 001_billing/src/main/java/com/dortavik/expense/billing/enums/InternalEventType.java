package com.dortavik.expense.billing.enums;

/**
 * payload types of the events the service sends to itself
 */
public enum InternalEventType {
  RLH_CONTRACT_TAG,
  RLH_CONTRACT_UN_TAG
}
