/*
 * Kinds of stored expense files, held in ExpenseFileDetailDTO.fileType.
 */
package com.dortavik.expense.billing.enums;

public enum ExpenseFileType {
  ATTENDANCE,
  CARD_BALANCES_UPLOAD,
  PAYMENT_SHEET_DOWNLOAD
}
