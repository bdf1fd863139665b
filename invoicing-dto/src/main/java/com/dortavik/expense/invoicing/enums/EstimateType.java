/*
 * Lists estimate kinds, each with a short code, a display label and the finance EntityType it maps
 * to; for example, NOTE gives code "NT" and EntityType.NOTE.
 */
package com.dortavik.expense.invoicing.enums;

import com.dortavik.finance.constants.EntityType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum EstimateType {
  INVOICE("IN", "Invoice", EntityType.APINVOICE),
  NOTE("NT", "Note", EntityType.NOTE),
  ADVANCE_COLLECTION("AC", "Advance Collection", EntityType.ADVANCE_COLLECTION);

  private final String code;
  private final String str;
  private final EntityType entityType;
}
