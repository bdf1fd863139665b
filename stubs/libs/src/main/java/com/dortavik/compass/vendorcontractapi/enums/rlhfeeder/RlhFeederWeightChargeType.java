// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.enums.rlhfeeder;

public enum RlhFeederWeightChargeType {
  FIXED_PER_KG,
  PERCENTAGE_OF_BASIC_FREIGHT
}
