// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.bp;

import com.dortavik.compass.vendorcontractapi.dto.OuMappingDTO;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BPContractProfileDTO {

  private String vendorCode;
  private String siteCode;
  private OuMappingDTO ouDetails;
  private Long creditPeriod;
  private BPMinimumGuaranteeDTO minimumGuaranteeDTO;
}
