// Stand-in for the company's meta-store library: only what the services use.
package com.dortavik.meta.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ResponseStatus {
  BAD_REQUEST(400);

  private final int errorCode;
}
