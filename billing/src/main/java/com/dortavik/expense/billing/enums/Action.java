/*
 * Names five actions: view, create, edit, input and adjustment.
 */
package com.dortavik.expense.billing.enums;

public enum Action {
  VIEW,
  CREATE,
  EDIT,
  INPUT,
  ADJUSTMENT
}
