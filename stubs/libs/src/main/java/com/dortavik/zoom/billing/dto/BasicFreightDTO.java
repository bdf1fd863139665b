// Stand-in for the company's Zoom billing library: only what the services use.
package com.dortavik.zoom.billing.dto;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BasicFreightDTO extends ChargeDTO {

  private BigDecimal actualWeight;
  private BigDecimal calculatedChargedWeight;
  private BigDecimal volume;
  private Integer boxes;
}
