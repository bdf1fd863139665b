// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ResponseStatus {
  BAD_REQUEST(400, "Bad request"),
  NOT_AUTHORIZED(401, "You are not authorized to perform this action"),
  NOT_FOUND(404, "Not found"),
  INTERNAL_ERROR(500, "Internal error");

  private final Integer errorCode;

  private final String errorMessage;
}
