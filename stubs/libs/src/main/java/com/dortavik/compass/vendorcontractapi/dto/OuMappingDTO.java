// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto;

import com.dortavik.compass.vendorcontractapi.enums.ChargeBasis;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OuMappingDTO {

  private String ouCode;
  private String siteCode;
  private LineOfBusiness lineOfBusiness;
  private ChargeBasis chargeBasis;
  private Long serviceEndDate;
}
