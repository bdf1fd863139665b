/*
 * Enumerates supported currencies; INR is the only constant.
 */
package com.dortavik.expense.invoicing.enums;

public enum Currency {
  INR
}
