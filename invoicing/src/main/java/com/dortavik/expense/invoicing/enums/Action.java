/*
 * A two-value choice between APPROVE and REJECT.
 */
package com.dortavik.expense.invoicing.enums;

public enum Action {
  APPROVE,
  REJECT
}
