/*
 * Carries one RLH feeder billing request: booking status, vendor, book type, spot price and
 * expense type, plus trip details with origin, touch points, destination, start and end
 * timestamps, distances and consignment data. Lombok generates accessors, equals, hashCode,
 * toString, both constructors and a builder.
 */
package com.dortavik.expense.billing.zoom.model;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederTripType;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederTripActivityType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederVendorType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The builder relies on the all-args constructor, and the no-args constructor allows setter-based
 * filling; any field left unset stays null.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RlhFeederDataRequestDTO {

  private BookStatus status;
  private RlhFeederVendorType vendorType;
  private String vendorCode;
  private String marketVendorName;
  private RlhFeederBookType bookType;
  private BigDecimal spotPrice;
  private ExpenseType expenseType;
  //Trip Details
  private String tripId;
  private RlhFeederTripActivityType activityType;
  private String rlhVehicleType;
  private String vehicleNumber;
  private RlhFeederTripType tripType;
  private String originOuCode;
  private String originOuName;
  /**
   * Codes and names are separate lists, and nothing here keeps them aligned or equal in length.
   */
  private List<String> touchPointOuCodes;
  private List<String> touchPointOuNames;
  private String destinationOuCode;
  private String destinationOuName;
  private Long tripStartTimestamp;
  private Long tripEndTimestamp;
  private BigDecimal ouPcKm;
  private BigDecimal thcKm;
  /**
   * The deprecated flat list sits beside cnDetailsList, and no code here links their contents.
   */
  @Deprecated
  private List<String> cnotes;
  private List<RlhFeederDataCNDetailsDTO> cnDetailsList;
}
