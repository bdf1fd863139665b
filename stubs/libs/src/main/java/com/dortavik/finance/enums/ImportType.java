// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.enums;

public enum ImportType {
  ATTENDANCE_UPLOADER,
  CONSIGNMENT_CUSTOM_FIELDS,
  CONSIGNMENT_MISSING_FIELDS,
  EXPENSE_OTHER_ADJUSTMENT_UPLOAD,
  EXPENSE_PAYMENT_TDS,
  FAUJI_MANPOWER_PROVISION,
  FUEL_BOOK_UPLOAD,
  FUEL_NOTE_UPLOAD,
  FUEL_PROVISION,
  MANUAL_ESTIMATE,
  PARTNER_BASIC_FREIGHT_UPLOAD,
  RENT_PROVISION
}
