package com.dortavik.expense.billing.enums.fuel;

/**
 * fields of a fuel billing term whose change is logged against its bills
 */
public enum FuelChangeLogField {
  CONTRACT_CODE,
  EXPIRY_DATE,
  STATUS
}
