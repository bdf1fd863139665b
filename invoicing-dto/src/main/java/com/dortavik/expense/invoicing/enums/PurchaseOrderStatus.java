/*
 * Models the purchase order lifecycle, with an order number and a label for each state. Helpers
 * report whether a state counts as deleted, which state follows an approval, and which approver
 * names apply. Only the first approval level yields approver names.
 */
package com.dortavik.expense.invoicing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PurchaseOrderStatus {
  PENDING_APPROVAL_1(1, "Pending Approval 1"),
  PENDING_PDF_CREATION(2, "Pending PDF Creation"),
  PENDING_VENDOR_APPROVAL(3, "Pending Vendor Approval"),
  APPROVED(4, "Approved"),
  CLOSED(5, "Closed"),
  REJECTED(6, "Rejected"),
  WITHDRAWN(7, "Withdrawn");

  private final int order;
  private final String str;

  public boolean isDeleted() {
    return this == REJECTED || this == WITHDRAWN;
  }

  public boolean isPendingApprovalStatus() {
    return this == PENDING_APPROVAL_1;
  }

  public boolean isValidateRole() {
    return this != PENDING_VENDOR_APPROVAL;
  }

  /**
   * Only PENDING_APPROVAL_1 and PENDING_VENDOR_APPROVAL move forward; every other state returns
   * null, which callers must handle.
   */
  public PurchaseOrderStatus getNextApprovalStep() {
    switch (this) {
      case PENDING_APPROVAL_1:
        return PENDING_PDF_CREATION;
      case PENDING_VENDOR_APPROVAL:
        return APPROVED;
      default:
        return null;
    }
  }

  /**
   * Builds the name from order, so PENDING_APPROVAL_1 gives "purchase_order_approval_1" and every
   * other state gives null.
   */
  public String getApproverCn() {
    return isPendingApprovalStatus() ? "purchase_order_approval_" + order : null;
  }

  public String getApproveString() {
    return isPendingApprovalStatus() ? "ROLE_PURCHASE_ORDER_APPROVAL_" + order : null;
  }
}
