// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.compass.vendorcontractapi.enums.rp.Duration;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BPODAChargeDTO extends BPCommercialChargeDTO {

  private ODAType odaType;
  private BigDecimal minimumRate;
  private BigDecimal maximumRate;
  private Integer maxAllowedRunsPerDuration;
  private Duration maxAllowedRunsCountDurationType;
}
