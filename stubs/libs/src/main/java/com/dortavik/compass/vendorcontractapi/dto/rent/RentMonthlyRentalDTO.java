// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rent;

import com.dortavik.compass.vendorcontractapi.annotations.BillingComponent;
import com.dortavik.compass.vendorcontractapi.annotations.UniqueKeyGetter;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RentMonthlyRentalDTO {

  private String vendorCode;
  private String vendorName;
  private BigDecimal monthlyRent;
  private List<RentChargeDTO> otherCharges;

  @UniqueKeyGetter
  public String getVendorCode() {
    return vendorCode;
  }

  @BillingComponent(name = "Monthly Rent", fieldName = "vendorCode")
  public BigDecimal getMonthlyRent() {
    return monthlyRent;
  }
}
