/*
 * Lists note kinds with a code and label. getNoteType returns CREDIT only for an amount above
 * zero, so both zero and negative amounts give DEBIT.
 */
package com.dortavik.expense.invoicing.enums;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NoteType {
  CREDIT("CN", "Credit"),
  DEBIT("DN", "Debit");

  private final String code;
  private final String str;

  public static NoteType getNoteType(BigDecimal amount) {
    return amount.compareTo(BigDecimal.ZERO) > 0 ? CREDIT : DEBIT;
  }
}
