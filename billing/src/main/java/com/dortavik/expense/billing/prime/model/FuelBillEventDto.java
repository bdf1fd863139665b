/*
 * Carries a fuel bill event: bill identity, site, pump and vehicle, status and approval details,
 * rate, quantity and amount, timestamps and an image link. Lombok @Data adds accessors, equals,
 * hashCode and toString. Every field is boxed or a reference, so any of them may be null.
 */
package com.dortavik.expense.billing.prime.model;

import lombok.Data;

@Data
public class FuelBillEventDto {

  private String billId;
  private String billNumber;
  private String siteCode;
  private String pumpCode;
  private String vehicleNumber;
  private FuelBillStatus status;
  private Boolean isSystemApproved;
  private Double fuelRate;
  private Double billFuelingQty;
  private Double fuelingAmount;
  private Long billFuelingTimestamp;
  private String reason;
  private String comment;
  private String statusUpdatedBy;
  private Long statusTimestamp;
  private Long uploadTimestamp;
  private String billImageUrl;
  private Long fuelNodeTrackingId;
}
