/*
 * Basis choices for a custom charge: actual weight, charged weight or total freight.
 */
package com.dortavik.expense.billing.enums.bp;

public enum CustomChargeBasis {
  ACTUAL_WEIGHT,
  CHARGED_WEIGHT,
  TOTAL_FREIGHT
}
