/*
 * Enumerates attribution kinds; LOCATION is the only constant.
 */
package com.dortavik.expense.invoicing.enums;

public enum AttributionType {
  LOCATION
}
