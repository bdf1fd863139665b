/*
 * Models the purchase request lifecycle with up to three approval levels. getNextStatus moves a
 * pending request up one level only while its total exceeds that level's limit; otherwise the
 * request is approved. The approver helpers build names from the level's order, the cost center
 * and the line of business.
 */
package com.dortavik.expense.invoicing.enums;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.constants.Constants;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PurchaseRequestStatus {
  PENDING_APPROVAL_1(1, "Pending Approval 1"),
  PENDING_APPROVAL_2(2, "Pending Approval 2"),
  PENDING_APPROVAL_3(3, "Pending Approval 3"),
  APPROVED(4, "Approved"),
  REJECTED(5, "Rejected"),
  WITHDRAWN(6, "Withdrawn");

  private final int order;
  private final String str;

  public boolean isDeleted() {
    return this == REJECTED || this == WITHDRAWN;
  }

  public boolean isPendingApprovalStatus() {
    return this == PENDING_APPROVAL_1 || this == PENDING_APPROVAL_2 || this == PENDING_APPROVAL_3;
  }

  public PurchaseRequestStatus getNextStatus(BigDecimal totalAmount, ExpenseNature expenseNature) {
    switch (this) {
      case PENDING_APPROVAL_1:
        // The comparison is strictly greater, so a total equal to PURCHASE_REQUEST_LIMIT_1 is
        // APPROVED at level one rather than sent to level two.
        return totalAmount.compareTo(Constants.PURCHASE_REQUEST_LIMIT_1) > 0 ? PENDING_APPROVAL_2 : APPROVED;
      case PENDING_APPROVAL_2:
        return totalAmount.compareTo(Constants.PURCHASE_REQUEST_LIMIT_2) > 0 ? PENDING_APPROVAL_3 : APPROVED;
      case PENDING_APPROVAL_3:
        return APPROVED;
      // APPROVED, REJECTED and WITHDRAWN have no next status and return null.
      default:
        return null;
    }
  }

  public String getApproverCn(CostCenter costCenter, LineOfBusiness lineOfBusiness) {
    // Builds the name from toString of each argument and lowercases it. For example,
    // PENDING_APPROVAL_2 with CostCenter.IT starts with "purchase_request_approval_2_it_",
    // followed by the line of business.
    return isPendingApprovalStatus()
        ? String.format("purchase_request_approval_%d_%s_%s", order, costCenter, lineOfBusiness).toLowerCase()
        : null;
  }

  public String getApproveString(CostCenter costCenter, LineOfBusiness lineOfBusiness) {
    // Follows the same pattern as getApproverCn, but uses the ROLE_ prefix and does not lowercase
    // the result.
    return isPendingApprovalStatus()
        ? String.format("ROLE_PURCHASE_REQUEST_APPROVAL_%d_%s_%s", order, costCenter, lineOfBusiness)
        : null;
  }
}
