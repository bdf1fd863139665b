// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.MGPeriod;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BPMinimumGuaranteeDTO {

  private BigDecimal mgAmount;
  private MGPeriod mgPeriod;
  private Long mgExpiryDate;
}
