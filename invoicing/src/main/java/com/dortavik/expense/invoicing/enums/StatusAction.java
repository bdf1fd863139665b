/*
 * Status actions: WITHDRAW in addition to approve and reject.
 */
package com.dortavik.expense.invoicing.enums;

public enum StatusAction {
  APPROVE,
  REJECT,
  WITHDRAW
}
