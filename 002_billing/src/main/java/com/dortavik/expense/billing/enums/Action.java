package com.dortavik.expense.billing.enums;

/**
 * what a user does to a book or a possession; the last part of the role names
 * (ROLE_EXPENSE_&lt;type&gt;_BOOK_&lt;action&gt;)
 */
public enum Action {
  VIEW,
  CREATE,
  EDIT,
  INPUT,
  ADJUSTMENT
}
