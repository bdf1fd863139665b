package com.dortavik.expense.invoicing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum EstimateType {
  INVOICE("IN", "Invoice"),
  NOTE("NT", "Note"),
  ADVANCE_COLLECTION("AC", "Advance Collection");

  private final String code;
  private final String str;
}
