package com.dortavik.expense.invoicing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Documents kept per estimate or note; the download is a zip named by the format.
 */
@Getter
@AllArgsConstructor
public enum DocumentType {
  PDF("PDF-%s.zip"),
  ANNEXURE("ANNEXURE-%s.zip");

  private final String fileNameFormat;
}
