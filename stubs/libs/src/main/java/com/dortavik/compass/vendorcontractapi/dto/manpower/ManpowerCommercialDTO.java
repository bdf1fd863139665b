// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.manpower;

import com.dortavik.compass.vendorcontractapi.dto.OuMappingDTO;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ManpowerCommercialDTO extends OuMappingDTO {

  private List<ManpowerServicesChargeDTO> manpowerServicesCharges;
}
