// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.enums.fuel;

public enum FuelCriteria {
  PERCENTAGE,
  RS_PER_LT
}
