// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos.prime;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PrimeEventPayload {

  private CompassPrimeEventType compassPrimeEventType;
  private Long eventCreationTimestamp;
  private String payload;

  public enum CompassPrimeEventType {
    FUEL_BILL_STATUS_CHANGE
  }
}
