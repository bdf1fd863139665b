// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.dto.CommercialSlabDTO;
import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederKmChargeType;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederRouteChargeBasis;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightChargeType;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightSlabType;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RlhFeederRouteCommercialDTO {

  private String code;
  private RouteDTO routeDTO;
  private String vehicleType;
  private RlhFeederRouteChargeBasis chargeBasis;
  private BigDecimal charges;
  private RouteKmChargeCommercial kmChargeCommercial;
  private RouteWeightChargeCommercial weightChargeCommercial;
  private RlhFeederFscCommercialDTO fscCommercialDTO;

  @Data
  @NoArgsConstructor
  public static class RouteKmChargeCommercial {

    private BillingCycle chargePeriod;
    private RlhFeederKmChargeType chargeType;
    private BigDecimal charges;
    private Integer totalKm;
    private List<CommercialSlabDTO> slabs;
    private BigDecimal additionalChargePerKm;
  }

  @Data
  @NoArgsConstructor
  public static class RouteWeightChargeCommercial {

    private RlhFeederWeightType weightType;
    private RlhFeederWeightSlabType slabType;
    private RlhFeederWeightChargeType chargeType;
    private List<CommercialSlabDTO> slabs;
  }
}
