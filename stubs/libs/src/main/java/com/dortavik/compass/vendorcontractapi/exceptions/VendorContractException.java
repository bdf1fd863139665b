// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.exceptions;

import lombok.Getter;

@Getter
public class VendorContractException extends RuntimeException {

  private final Integer errorCode;

  public VendorContractException(String message) {
    this(null, message);
  }

  public VendorContractException(Integer errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }
}
