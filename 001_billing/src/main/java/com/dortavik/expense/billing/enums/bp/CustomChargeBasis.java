package com.dortavik.expense.billing.enums.bp;

/**
 * consignment value a custom charge is a percentage of
 */
public enum CustomChargeBasis {
  ACTUAL_WEIGHT,
  CHARGED_WEIGHT,
  TOTAL_FREIGHT
}
