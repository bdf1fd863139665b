// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rent;

import com.dortavik.compass.vendorcontractapi.annotations.BillingComponent;
import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class RentContractDTO extends VendorContractDTO {

  private String reference;
  private RentContractProfileDTO rentContractProfileDTO;
  private RentContractCommercialDTO rentContractCommercialDTO;
  private List<RentMonthlyRentalDTO> vendorMonthlyRentals;
  private List<RentAdditionalPaymentsDTO> additionalPayments;

  @Override
  @BillingComponent(name = "Effective Date")
  public Long getEffectiveDate() {
    return super.getEffectiveDate();
  }

  @Override
  @BillingComponent(name = "Expiry Date")
  public Long getExpiryDate() {
    return super.getExpiryDate();
  }
}
