// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ExceptionalGroupType {
  CLIENT_PIN_CODE(1),
  CLIENT_CODE(2),
  PIN_CODE(3);

  private final int order;
}
