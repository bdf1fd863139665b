// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscApplicability;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscBaseDieselRateDerivation;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscBillingDieselRateDerivation;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscBillingPeriod;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscCityApplicability;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscClause;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscToleranceApplicability;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscToleranceType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RlhFeederFscCommercialDTO {

  private FscApplicability applicability;
  private FscClause clause;
  private BigDecimal component;
  private Map<String, BigDecimal> vehicleMileage;
  private BigDecimal defaultVehicleMileage;
  private FscBaseDieselRateDerivation baseDieselRateDerivation;
  private Long baseDieselRateDate;
  private BigDecimal manualDieselPrice;
  private FscCityApplicability cityApplicability;
  private List<String> cities;
  private FscBillingDieselRateDerivation billingDieselRateDerivation;
  private FscBillingPeriod billingPeriod;
  private Integer dayOfPeriod;
  private FscToleranceApplicability toleranceApplicability;
  private FscToleranceType toleranceType;
  private BigDecimal toleranceAmount;
}
