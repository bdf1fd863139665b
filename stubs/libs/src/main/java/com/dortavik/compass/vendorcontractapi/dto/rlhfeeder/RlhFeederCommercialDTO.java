// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederFallbackChargeCriteria;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RlhFeederCommercialDTO {

  private RlhFeederBaseChargeCriteria baseChargeCriteria;
  private RlhFeederFallbackChargeCriteria fallbackChargeCriteria;
  private List<RlhFeederRouteCommercialDTO> routeCommercialDTOs;
  private RlhFeederKmCommercialDTO kmCommercialDTO;
  private RlhFeederWeightCommercialDTO weightCommercialDTO;
  private RlhFeederFscCommercialDTO fscCommercialDTO;
}
