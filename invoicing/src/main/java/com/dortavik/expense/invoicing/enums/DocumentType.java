/*
 * Each document type carries a zip file name pattern, and its %s is filled with String.format.
 */
package com.dortavik.expense.invoicing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DocumentType {
  PDF("PDF-%s.zip"),
  ANNEXURE("ANNEXURE-%s.zip");

  private final String fileNameFormat;
}
