// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.enums;

/**
 * Outcome of an import: every row handled, some rows failed, or the file failed as a whole.
 */
public enum ImportStatus {
  SUCCESS,
  PARTIAL_SUCCESS,
  FAILED
}
