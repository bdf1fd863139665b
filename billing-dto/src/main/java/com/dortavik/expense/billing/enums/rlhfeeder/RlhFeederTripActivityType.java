/*
 * Links trip activities to partner services: PRS to pickup, DRS to delivery, and THC to none.
 */
package com.dortavik.expense.billing.enums.rlhfeeder;

import com.dortavik.expense.billing.enums.bp.PartnerServiceType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum RlhFeederTripActivityType {
  /**
   * getServiceType returns null here, so callers must check for it.
   */
  THC(null),
  PRS(PartnerServiceType.PICKUP),
  DRS(PartnerServiceType.DELIVERY);

  private final PartnerServiceType serviceType;
}
