// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rent;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RentContractCommercialDTO {

  private Boolean propertyPossession;
  private Boolean escalationApplicable;
  private BigDecimal escalationPercentage;
  private Integer escalationDuration;
  private Integer paymentDay;
}
