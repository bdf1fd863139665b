/*
 * Three fields that a fuel change log entry can name: contract code, expiry date and status.
 */
package com.dortavik.expense.billing.enums.fuel;

public enum FuelChangeLogField {
  CONTRACT_CODE,
  EXPIRY_DATE,
  STATUS
}
