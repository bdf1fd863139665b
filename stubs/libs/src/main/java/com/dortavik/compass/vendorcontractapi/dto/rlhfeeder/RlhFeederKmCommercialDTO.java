// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.dto.CommercialSlabDTO;
import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederKmChargeType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RlhFeederKmCommercialDTO {

  private BillingCycle chargePeriod;
  private List<RlhFeederKmVehicleCommercialDTO> vehicleCommercialDTOs;

  @Data
  @NoArgsConstructor
  public static class RlhFeederKmVehicleCommercialDTO {

    private String vehicleType;
    private RlhFeederKmChargeType chargeType;
    private BigDecimal charges;
    private Integer totalKm;
    private List<CommercialSlabDTO> slabs;
    private BigDecimal additionalChargePerKm;
  }
}
