/*
 * Maps one row of fuel_event_detail to a JPA entity that records a single fueling event. It holds
 * the site and pump, the fuel node tracking and journey ids, the recommended and detected
 * quantities, the fueling status and the completion time. Lombok generates the constructors,
 * builder and accessors, and the audit columns come from BaseAuditableEntity.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.prime.model.JourneyType;
import com.dortavik.expense.billing.prime.model.UpcomingBillingStatus;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Entity to store data from fuel events
 */
@Entity
@Table(name = "fuel_event_detail")
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@Getter
@Setter
public class FuelEventDetail extends BaseAuditableEntity {

  @Column(name = "site_code")
  String siteCode;

  @Column(name = "pump_code")
  String pumpCode;

  @Column(name = "fuel_node_tracking_id")
  Long fuelNodeTrackingId;

  @Column(name = "journey_id")
  Long journeyId;

  @Column(name = "journey_type")
  @Enumerated(value = EnumType.STRING)
  JourneyType journeyType;

  /**
   * The field names differ from the shortened column names, so JPQL and criteria queries must use
   * recommendedFuelQuantity, not recomm_fuel_qty.
   */
  @Column(name = "recomm_fuel_qty")
  BigDecimal recommendedFuelQuantity;

  @Column(name = "recomm_soltron_qty")
  BigDecimal recommendedSoltronQuantity;

  @Column(name = "fuel_detected_pilot_qty")
  BigDecimal fuelDetectedPilotQuantity;

  @Column(name = "fuel_detected_sensor_qty")
  BigDecimal fuelDetectedSensorQuantity;

  /**
   * Stored as the UpcomingBillingStatus constant's name, so renaming a constant breaks reading
   * rows already saved.
   */
  @Column(name = "fueling_status")
  @Enumerated(value = EnumType.STRING)
  UpcomingBillingStatus fuelingStatus;

  @Column(name = "completion_timestamp")
  Long completionTimestamp;
}
