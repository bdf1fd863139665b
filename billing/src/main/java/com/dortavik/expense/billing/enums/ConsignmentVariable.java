/*
 * Lists consignment variables. Each pairs a property name with the AggregationType that decides
 * whether its values are added up. Descriptive values such as the client, pin codes and floors use
 * NONE. Weights, freight and every surcharge use SUM, so those properties must hold BigDecimal
 * values for merging to work.
 */
package com.dortavik.expense.billing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ConsignmentVariable {
  /**
   * The first five name properties of ConsignmentDetails. Under NONE they have no merge function
   * and are never summed, which keeps the Integer floors away from SUM's BigDecimal cast.
   */
  CLIENT("clientCode", AggregationType.NONE),
  FROM_PIN_CODE("fromPinCode", AggregationType.NONE),
  TO_PIN_CODE("toPinCode", AggregationType.NONE),
  PICKUP_FLOOR("pickupFloor", AggregationType.NONE),
  DELIVERY_FLOOR("deliveryFloor", AggregationType.NONE),
  /**
   * From here on every constant uses SUM. Merging basicFreight values 100 and 50 from the
   * BigDecimal.ZERO start gives 150, and a null value is skipped.
   */
  ACTUAL_WEIGHT("actualWeight", AggregationType.SUM),
  CHARGED_WEIGHT("chargedWeight", AggregationType.SUM),
  TOTAL_FREIGHT("totalFreight", AggregationType.SUM),
  BP_TOTAL_FREIGHT("bpTotalFreight", AggregationType.SUM),
  BASIC_FREIGHT("basicFreight", AggregationType.SUM),
  BP_BASIC_FREIGHT("bpBasicFreight", AggregationType.SUM),
  LIABILITY("liability", AggregationType.SUM),
  FUEL_SURCHARGE("fuelSurcharge", AggregationType.SUM),
  PROCESSING_CHARGES("processingCharges", AggregationType.SUM),
  GREEN_TAX("greenTax", AggregationType.SUM),
  ODA("oda", AggregationType.SUM),
  HANDLING_CHARGES("handlingCharges", AggregationType.SUM),
  APPOINTMENT_DELIVERY("appointmentDelivery", AggregationType.SUM),
  MALL_DELIVERY("mallDelivery", AggregationType.SUM),
  FOD("fod", AggregationType.SUM),
  COD_DOD("codDod", AggregationType.SUM),
  HARD_COPY_POD("hardCopyPod", AggregationType.SUM),
  OTHER_ADJUSTMENTS("otherAdjustments", AggregationType.SUM),
  DISCOUNTS("discounts", AggregationType.SUM),
  METRO_CONGESTION("metroCongestion", AggregationType.SUM),
  CANTEEN_DELIVERY("canteenDelivery", AggregationType.SUM),
  HAZARDOUS_HANDLING("hazardousHandling", AggregationType.SUM),
  LIQUID_HANDLING("liquidHandling", AggregationType.SUM),
  SEZ_DELIVERY("sezDelivery", AggregationType.SUM),
  GOVERNMENT_COMPOUND_DELIVERY("governmentCompoundDelivery", AggregationType.SUM),
  RAILWAY_DELIVERY("railwayDelivery", AggregationType.SUM),
  HIGHER_FLOOR_DELIVERY("higherFloorDelivery", AggregationType.SUM),
  DELIVERY_REATTEMPT("deliveryReattempt", AggregationType.SUM);

  private final String fieldName;
  private final AggregationType aggregationType;
}
