/*
 * Lists UOM values with display names; UNIT, shown as "Unit", is the only constant.
 */
package com.dortavik.expense.invoicing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum UOM {
  UNIT("Unit");

  private final String displayName;
}
