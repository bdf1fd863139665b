/*
 * Approval states of a fuel bill: pending auto, pending manual, approved or rejected.
 */
package com.dortavik.expense.billing.prime.model;

public enum FuelBillStatus {
  PENDING_AUTO_APPROVAL,
  PENDING_MANUAL_APPROVAL,
  APPROVED,
  REJECTED
}
