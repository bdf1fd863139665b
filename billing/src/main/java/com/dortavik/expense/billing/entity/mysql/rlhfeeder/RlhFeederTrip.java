/*
 * JPA entity for one feeder trip linked to a feeder book. It stores the route as origin, touch
 * points and destination, the trip times, the expected and recorded distance, the weight, the
 * cnotes and a spot charge.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.entity.mysql.converter.StringListConverter;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederTripActivityType;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "rlh_feeder_trip")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(exclude = "rlhFeederBook")
public class RlhFeederTrip extends BaseAuditableEntity {

  /**
   * Lazily loaded and left out of toString, so printing a trip does not load the book.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "rlh_feeder_book_id")
  private RlhFeederBook rlhFeederBook;

  @Column(name = "activity_type")
  @Enumerated(value = EnumType.STRING)
  private RlhFeederTripActivityType activityType;

  @Column(name = "rlh_vehicle_type")
  private String rlhVehicleType;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "charge_criteria")
  @Enumerated(value = EnumType.STRING)
  private RlhFeederBaseChargeCriteria chargeCriteria;

  @Column(name = "origin_ou")
  private String originOuCode;

  /**
   * The intermediate touch points are saved in a single column through StringListConverter, and
   * cnotes uses the same converter.
   */
  @Column(name = "touch_point_ou")
  @Convert(converter = StringListConverter.class)
  private List<String> touchPointOuCodes;

  @Column(name = "destination_ou")
  private String destinationOuCode;

  @Column(name = "trip_start_timestamp")
  private Long tripStartTimestamp;

  @Column(name = "trip_end_timestamp")
  private Long tripEndTimestamp;

  /**
   * The expected and recorded distances are kept side by side, so the distance planned for the
   * trip and the distance actually logged can be told apart.
   */
  @Column(name = "trip_km_expected")
  private BigDecimal tripKmExpected;

  @Column(name = "trip_km_recorded")
  private BigDecimal tripKmRecorded;

  /**
   * The field is named actualWeight while its column is weight, so queries must use the field
   * name.
   */
  @Column(name = "weight")
  private BigDecimal actualWeight;

  @Column(name = "cnotes")
  @Convert(converter = StringListConverter.class)
  private List<String> cnotes;

  @Column(name = "spot_charge")
  private BigDecimal spotCharge;
}
