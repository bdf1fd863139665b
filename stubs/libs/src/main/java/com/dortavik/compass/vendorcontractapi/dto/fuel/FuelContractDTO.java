// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.fuel;

import com.dortavik.compass.vendorcontractapi.dto.CommercialSlabDTO;
import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.compass.vendorcontractapi.enums.fuel.FuelCriteria;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class FuelContractDTO extends VendorContractDTO {

  private String vendorCode;
  private String siteCode;
  private FuelPumpTypeDTO pumpType;
  private BillingCycle billingCycle;
  private Long creditPeriod;
  private FuelCriteria discountBasis;
  private List<CommercialSlabDTO> discountSlabs;
}
