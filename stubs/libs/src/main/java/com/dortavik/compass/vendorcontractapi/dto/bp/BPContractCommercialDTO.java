// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.bp;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BPContractCommercialDTO {

  private BPCommercialChargeDTO baseCharge;
  private BPCommercialChargeDTO branchHandlingCharge;
  private BPCommercialChargeDTO middleMileCharge;
  private BPCommercialChargeDTO additionalWeightCharge;
  private BPCommercialChargeDTO floorChargeDTO;
  private List<BPODAChargeDTO> odaChargeDTOS;
  private List<BPExceptionalCommercialDTO> exceptionalCommercialDTOS;
}
