// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos.attribute;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FuelCardDetailDTO {

  private String number;
  private BigDecimal monthlyLimit;
}
