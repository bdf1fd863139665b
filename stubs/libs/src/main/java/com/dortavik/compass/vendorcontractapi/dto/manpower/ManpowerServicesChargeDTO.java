// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.manpower;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ManpowerServicesChargeDTO {

  private ManpowerChargeType chargeType;
  private BigDecimal chargeAmount;
}
