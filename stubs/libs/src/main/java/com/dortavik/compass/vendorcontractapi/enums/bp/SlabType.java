// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.enums.bp;

public enum SlabType {
  TONS_PER_MONTH,
  FREIGHT_PER_MONTH
}
