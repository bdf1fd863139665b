/*
 * Holds one set of charge amounts, weights and freight totals as BigDecimal values, plus a map of
 * extra named amounts, with Lombok generating getters, setters, a builder, both constructors and
 * toString.
 */
package com.dortavik.expense.billing.dto;

import java.math.BigDecimal;
import java.util.Map;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@Builder
@AllArgsConstructor
@ToString
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ConsignmentAggregationDTO {

  /**
   * No field has an initial value, so any amount left unset stays null rather than zero.
   */
  BigDecimal basicFreight;
  BigDecimal bpBasicFreight;
  BigDecimal liability;
  BigDecimal fuelSurcharge;
  BigDecimal processingCharges;
  BigDecimal greenTax;
  BigDecimal oda;
  BigDecimal handlingCharges;
  BigDecimal appointmentDelivery;
  BigDecimal plantDelivery;
  BigDecimal mallDelivery;
  BigDecimal fod;
  BigDecimal codDod;
  BigDecimal hardCopyPod;
  BigDecimal otherAdjustments;
  BigDecimal discounts;
  BigDecimal metroCongestion;
  BigDecimal canteenDelivery;
  BigDecimal hazardousHandling;
  BigDecimal liquidHandling;
  BigDecimal sezDelivery;
  BigDecimal governmentCompoundDelivery;
  BigDecimal railwayDelivery;
  BigDecimal higherFloorDelivery;
  BigDecimal deliveryReattempt;
  BigDecimal actualWeight;
  BigDecimal chargedWeight;
  BigDecimal totalFreight;
  BigDecimal bpTotalFreight;
  BigDecimal rpTotalFreight;
  /**
   * Extra amounts keyed by name; the generated setter and builder keep the given map reference as
   * is.
   */
  Map<String, BigDecimal> customFields;

}
