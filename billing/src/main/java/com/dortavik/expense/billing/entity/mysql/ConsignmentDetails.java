/*
 * Maps a row of consignment_details, one per cnote. It holds the client, origin and destination
 * pin codes and location codes, booking and delivery times, box count, pickup and delivery floors,
 * and a basic freight delta. The class is Serializable, and its toString includes the parent's.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseConsignmentChargeEntity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "consignment_details")
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ConsignmentDetails extends BaseConsignmentChargeEntity implements Serializable {

  /**
   * Declared unique and not null, so every row needs a cnote. Where the schema carries this
   * constraint, a second insert with the same value is refused.
   */
  @Column(name = "cnote", nullable = false, unique = true)
  private String cnote;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "from_pin_code")
  private String fromPinCode;

  @Column(name = "to_pin_code")
  private String toPinCode;

  @Column(name = "from_pc")
  private String fromPC;

  @Column(name = "to_pc")
  private String toPC;

  @Column(name = "from_branch")
  private String fromBranch;

  @Column(name = "to_branch")
  private String toBranch;

  @Column(name = "booking_timestamp")
  private Long bookingTimestamp;

  @Column(name = "delivery_timestamp")
  private Long deliveryTimestamp;

  /**
   * The floors are Integer values. ConsignmentVariable gives pickupFloor and deliveryFloor
   * AggregationType.NONE, which has no merge function, so they are never sent through SUM's
   * BigDecimal cast.
   */
  @Column(name = "number_of_boxes")
  private Integer numberOfBoxes;

  @Column(name = "pickup_floor")
  private Integer pickupFloor;

  @Column(name = "delivery_floor")
  private Integer deliveryFloor;

  @Column(name = "bp_basic_freight_delta")
  private BigDecimal bpBasicFreightDelta;
}
