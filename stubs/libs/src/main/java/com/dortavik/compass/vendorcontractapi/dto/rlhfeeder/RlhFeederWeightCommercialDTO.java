// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.dto.CommercialSlabDTO;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightChargeType;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightSlabType;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightType;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RlhFeederWeightCommercialDTO {

  private RlhFeederWeightType weightType;
  private RlhFeederWeightSlabType slabType;
  private RlhFeederWeightChargeType chargeType;
  private List<CommercialSlabDTO> slabs;
}
