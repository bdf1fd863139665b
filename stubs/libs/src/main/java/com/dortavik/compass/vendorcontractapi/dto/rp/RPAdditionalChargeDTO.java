// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rp;

import com.dortavik.compass.vendorcontractapi.enums.rp.Duration;
import com.dortavik.compass.vendorcontractapi.enums.rp.RPAdditionalChargeType;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RPAdditionalChargeDTO {

  private RPAdditionalChargeType chargeType;
  private BigDecimal amount;
  private Duration duration;
}
