/*
 * Lists the stages of an estimate's approval flow. Each stage carries a numeric order, a display
 * label, and a short description of the step still awaited, all read through Lombok getters.
 */
package com.dortavik.expense.invoicing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum EstimateStatus {
  /**
   * Order runs from 0 for REJECTED to 10 for APPROVED, so a comparison by order puts REJECTED
   * below every pending stage. REJECTED and APPROVED both have the nextStep "None".
   */
  REJECTED(0, "Rejected", "None"),
  PENDING_DOC_UPLOAD(1, "Pending Document Upload", "Upload of the invoice document"),
  PENDING_MAKER2_APPROVAL(2, "Pending Maker 2 Approval", "Maker 2 approval"),
  PENDING_OPS_APPROVAL(3, "Pending Ops Approval", "Ops approval"),
  PENDING_EXPENSE_OWNER_APPROVAL(4, "Pending Expense Owner Approval", "Expense owner approval"),
  PENDING_FINANCE_APPROVAL(5, "Pending Finance Approval", "Finance approval"),
  PENDING_VENDOR_APPROVAL(6, "Pending Vendor Approval", "Vendor approval"),
  PENDING_OPS_APPROVAL_ON_VENDOR_BEHALF(7, "Pending Ops Approval On Vendor Behalf",
      "Ops approval on behalf of the vendor"),
  PENDING_HARD_COPY_MATCHING(8, "Pending Hard Copy Matching", "Hard copy matching"),
  PENDING_FINAL_FINANCE_APPROVAL(9, "Pending Final Finance Approval", "Final finance approval"),
  APPROVED(10, "Approved", "None");

  private final int order;
  private final String str;
  private final String nextStep;
}
