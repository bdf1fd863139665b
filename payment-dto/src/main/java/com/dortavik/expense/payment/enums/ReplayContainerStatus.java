/*
 * Two states of a replay container: still running or complete.
 */
package com.dortavik.expense.payment.enums;

public enum ReplayContainerStatus {
  RUNNING, COMPLETE;
}
