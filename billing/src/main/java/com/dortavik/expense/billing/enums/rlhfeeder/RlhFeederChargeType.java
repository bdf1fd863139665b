/*
 * Lists the three RLH feeder charge kinds (route, ad hoc spot and fuel surcharge) with their
 * display names.
 */
package com.dortavik.expense.billing.enums.rlhfeeder;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum RlhFeederChargeType {
  ROUTE_CHARGE("Route Charge"),
  ADHOC_SPOT_CHARGE("Adhoc Spot Charge"),
  FSC_CHARGE("Fuel Surcharge");

  private final String displayName;
}
