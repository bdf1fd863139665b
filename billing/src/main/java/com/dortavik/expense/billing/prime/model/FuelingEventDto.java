/*
 * Carries a fuelling event: tracking id, site and pump, recommended and measured quantities,
 * status, completion time and the journey it belongs to.
 */
package com.dortavik.expense.billing.prime.model;

import lombok.Data;

@Data
public class FuelingEventDto {

  private Long fuelNodeTrackingId;
  private String siteCode;
  private String pumpCode;
  private Double recommendedFuelQty;
  private Integer recommendedSoltronQty;
  private Double fuelQtyPilot;
  private Double fuelQtySensor;
  private UpcomingBillingStatus fuelingStatus;
  private Long completionTimestamp;
  private Long journeyId;
  private JourneyType journeyType;
}
