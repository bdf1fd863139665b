package com.dortavik.expense.billing.enums;

/**
 * kinds of files kept for books and batches
 */
public enum ExpenseFileType {
  ATTENDANCE,
  CARD_BALANCES_UPLOAD,
  PAYMENT_SHEET_DOWNLOAD
}
