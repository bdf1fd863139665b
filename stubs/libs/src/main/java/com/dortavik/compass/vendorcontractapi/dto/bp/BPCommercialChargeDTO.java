// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.bp;

import com.dortavik.compass.vendorcontractapi.dto.CommercialSlabDTO;
import com.dortavik.compass.vendorcontractapi.enums.ChargeType;
import com.dortavik.compass.vendorcontractapi.enums.WeightType;
import com.dortavik.compass.vendorcontractapi.enums.bp.SlabBillingType;
import com.dortavik.compass.vendorcontractapi.enums.bp.SlabType;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BPCommercialChargeDTO {

  private String slabApplicability;
  private ChargeType chargeType;
  private WeightType weightType;
  private SlabType slabType;
  private SlabBillingType slabBillingType;
  private List<CommercialSlabDTO> slabDTOS;
  private Integer cutOffFloor;
  private Boolean isPerFloor;
}
