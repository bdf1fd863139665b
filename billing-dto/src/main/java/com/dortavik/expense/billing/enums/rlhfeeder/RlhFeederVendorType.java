/*
 * Vendor categories for RLH feeder work: COMPASS or MARKET.
 */
package com.dortavik.expense.billing.enums.rlhfeeder;

public enum RlhFeederVendorType {
  COMPASS,
  MARKET
}
