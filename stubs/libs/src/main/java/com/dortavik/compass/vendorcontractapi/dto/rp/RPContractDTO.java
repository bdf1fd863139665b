// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rp;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class RPContractDTO extends VendorContractDTO {

  private RPContractProfileDTO contractProfileDTO;
  private RPContractCommercialDTO commercial;
}
