/*
 * Book lifecycle statuses with display labels, a billed check, and per-expense-type status lists
 * for summaries; BookStatusDTO pairs a status with a label.
 */
package com.dortavik.expense.billing.enums;

import com.dortavik.vms.enums.ExpenseType;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
public enum BookStatus {
  DATA_MISSING("Data Missing"),
  READY_FOR_BILLING("Ready For Billing"),
  BILLING_IN_PROGRESS("Billing In Progress"),
  BILLED("Billed"),
  DORMANT("Dormant"),
  PENDING_FINANCE_APPROVAL("Pending Finance Approval"),
  FINANCE_REJECTED("Finance Rejected"),
  NOT_PAID("Not Paid"),
  INITIATED_PAYMENT("Initiated Payment"),
  PAID("Paid"),
  DISSOLVED("Dissolved");

  private final String displayName;

  /**
   * True only for BILLING_IN_PROGRESS and BILLED; PAID and the other fuel payment states return
   * false.
   */
  public boolean isBilled() {
    return this == BILLING_IN_PROGRESS || this == BILLED;
  }

  /**
   * FUEL gets its five payment-flow statuses; any other type, null included, gets the four billing
   * statuses. Each call returns a new fixed-size list, so add or remove on it throws.
   */
  public static List<BookStatus> getSummaryStatusByExpenseType(ExpenseType expenseType) {
    if (ExpenseType.FUEL.equals(expenseType)) {
      return Arrays.asList(DATA_MISSING, PENDING_FINANCE_APPROVAL, NOT_PAID, INITIATED_PAYMENT, PAID);
    }
    return Arrays.asList(DATA_MISSING, READY_FOR_BILLING, BILLING_IN_PROGRESS, BILLED);
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class BookStatusDTO {

    private BookStatus key;
    private String value;
  }
}
