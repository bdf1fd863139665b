// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rent;

import com.dortavik.compass.vendorcontractapi.annotations.BillingComponent;
import com.dortavik.compass.vendorcontractapi.annotations.UniqueKeyGetter;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RentChargeDTO {

  private String chargeType;
  private BigDecimal chargeAmount;

  @UniqueKeyGetter
  public String getChargeType() {
    return chargeType;
  }

  @BillingComponent(name = "Charge", fieldName = "chargeType")
  public BigDecimal getChargeAmount() {
    return chargeAmount;
  }
}
