/*
 * Spot statuses with labels, used as the target value in RlhSpotStatusRequestDTO.
 */
package com.dortavik.expense.billing.enums.rlhfeeder;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum RlhFeederSpotStatus {
  PENDING_OPS_APPROVAL("Pending Ops Approval"),
  APPROVED("Approved"),
  REJECTED("Rejected");

  private final String displayName;
}
