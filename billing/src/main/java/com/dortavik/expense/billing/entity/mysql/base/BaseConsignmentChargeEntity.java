/*
 * Maps the weight and charge columns that consignment charge entities share, with each amount held
 * as a nullable BigDecimal. It extends BaseAuditableEntity, so subclasses also get the audit
 * stamping on insert and update. Lombok generates the accessors and toString.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@MappedSuperclass
public abstract class BaseConsignmentChargeEntity extends BaseAuditableEntity {

  /**
   * The Java field names, not the column names, are what JPQL queries and the metamodel in
   * BaseConsignmentChargeEntity_ refer to. Renaming a field here therefore needs the matching
   * metamodel attribute renamed too.
   */
  @Column(name = "actual_weight")
  private BigDecimal actualWeight;

  @Column(name = "charged_weight")
  private BigDecimal chargedWeight;

  @Column(name = "total_freight")
  private BigDecimal totalFreight;

  /**
   * Each bp-prefixed field sits beside its plain counterpart as a separate column. Nothing here
   * keeps the two in step.
   */
  @Column(name = "bp_total_freight")
  private BigDecimal bpTotalFreight;

  @Column(name = "basic_freight")
  private BigDecimal basicFreight;

  @Column(name = "bp_basic_freight")
  private BigDecimal bpBasicFreight;

  @Column(name = "liability")
  private BigDecimal liability;

  @Column(name = "fuel_surcharge")
  private BigDecimal fuelSurcharge;

  @Column(name = "processing_charges")
  private BigDecimal processingCharges;

  @Column(name = "green_tax")
  private BigDecimal greenTax;

  @Column(name = "oda")
  private BigDecimal oda;

  @Column(name = "handling_charges")
  private BigDecimal handlingCharges;

  @Column(name = "appointment_delivery")
  private BigDecimal appointmentDelivery;

  @Column(name = "mall_delivery")
  private BigDecimal mallDelivery;

  @Column(name = "fod")
  private BigDecimal fod;

  @Column(name = "cod_dod")
  private BigDecimal codDod;

  @Column(name = "hard_copy_pod")
  private BigDecimal hardCopyPod;

  @Column(name = "other_adjustments")
  private BigDecimal otherAdjustments;

  @Column(name = "discounts")
  private BigDecimal discounts;

  @Column(name = "metro_congestion")
  private BigDecimal metroCongestion;

  @Column(name = "canteen_delivery")
  private BigDecimal canteenDelivery;

  @Column(name = "hazardous_handling")
  private BigDecimal hazardousHandling;

  @Column(name = "liquid_handling")
  private BigDecimal liquidHandling;

  @Column(name = "sez_delivery")
  private BigDecimal sezDelivery;

  @Column(name = "government_compound_delivery")
  private BigDecimal governmentCompoundDelivery;

  @Column(name = "railway_delivery")
  private BigDecimal railwayDelivery;

  @Column(name = "higher_floor_delivery")
  private BigDecimal higherFloorDelivery;

  @Column(name = "delivery_reattempt")
  private BigDecimal deliveryReattempt;
}
