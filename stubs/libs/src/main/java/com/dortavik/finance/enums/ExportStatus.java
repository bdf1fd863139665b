// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.enums;

public enum ExportStatus {
  CREATED,
  COMPLETED,
  FAILED
}
