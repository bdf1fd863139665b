// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.bp;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BPContractDTO extends VendorContractDTO {

  private BPContractProfileDTO contractProfileDTO;
  private BPContractCommercialDTO pickupCommercial;
  private BPContractCommercialDTO deliveryCommercial;
}
