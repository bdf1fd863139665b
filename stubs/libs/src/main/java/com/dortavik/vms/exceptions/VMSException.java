// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.exceptions;

public class VMSException extends RuntimeException {

  public VMSException(String message) {
    super(message);
  }
}
