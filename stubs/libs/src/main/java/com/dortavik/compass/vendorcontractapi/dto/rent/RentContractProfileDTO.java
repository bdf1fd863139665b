// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rent;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.vms.dtos.AddressDTO;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RentContractProfileDTO {

  private String ouCode;
  private LineOfBusiness lineOfBusiness;
  private AddressDTO addressDTO;
}
