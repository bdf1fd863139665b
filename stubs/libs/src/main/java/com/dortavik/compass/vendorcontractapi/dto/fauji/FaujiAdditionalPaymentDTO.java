// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.fauji;

import com.dortavik.compass.vendorcontractapi.enums.fauji.FaujiChargeApplicability;
import com.dortavik.compass.vendorcontractapi.enums.fauji.FaujiChargeType;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FaujiAdditionalPaymentDTO {

  private FaujiChargeType chargeType;
  private FaujiChargeApplicability chargeApplicability;
  private BigDecimal chargeAmount;
  private Boolean commissionApplicability;
  private BigDecimal commissionPercentage;
}
