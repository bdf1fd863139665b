// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.enums;

public enum TaskStatus {
  SCHEDULED,
  IN_PROGRESS,
  SUCCESS,
  FAILED
}
