// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rp;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RPContractCommercialDTO {

  private RPCommercialChargeDTO baseCharge;
  private RPCommercialChargeDTO handlingCharge;
  private RPCommercialChargeDTO incentive;
  private List<RPExceptionalCommercialDTO> exceptionalCommercialDTOS;
  private List<RPAdditionalChargeDTO> rpAdditionalChargeDTOS;
}
