// Stand-in for the company's Zoom billing library: only what the services use.
package com.dortavik.zoom.billing.dto;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ChargeDTO {

  private BigDecimal total;
}
