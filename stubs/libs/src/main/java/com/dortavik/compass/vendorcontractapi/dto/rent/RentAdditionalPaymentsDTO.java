// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rent;

import com.dortavik.compass.vendorcontractapi.enums.rent.DepositType;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RentAdditionalPaymentsDTO {

  private String vendorCode;
  private DepositType depositType;
  private BigDecimal securityDeposit;
}
