// Stand-in for the company's Zoom billing library: only what the services use.
package com.dortavik.zoom.billing.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class HigherFloorDTO extends ChargeDTO {

  private Integer pickupFloor;
  private Integer deliveryFloor;
}
