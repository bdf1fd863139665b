// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.enums.rent;

public enum DepositType {
  SECURITY_DEPOSIT
}
