/*
 * Carries one trip's feeder billing request: activity, vendor and booking details, route outlet
 * codes, timing, distances, consignment notes, and old-prefixed vendor fields; Lombok generates
 * all its behaviour.
 */
package com.dortavik.expense.billing.dto.rlhfeeder.request;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederTripActivityType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederVendorType;
import com.dortavik.expense.billing.zoom.model.RlhFeederDataCNDetailsDTO;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.vms.enums.LineHaulType;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class RlhFeederDataRequestDTO {
  private Long tripId;
  private RlhFeederTripActivityType activityType;
  private ExpenseType expenseType;
  private LineHaulType lineHaulType;
  private RlhFeederVendorType vendorType;
  private String vendorCode;
  private String marketVendorName;
  private RlhFeederBookType bookType;
  private RlhFeederBaseChargeCriteria effectiveChargeCriteria;
  private BigDecimal spotPrice;
  private String rlhVehicleType;
  private String vehicleNumber;
  private String originOuCode;
  private List<String> touchPointOuCodes;
  private String destinationOuCode;
  private Long tripStartTimestamp;
  private Long tripEndTimestamp;
  private BigDecimal ouPcKm;
  private BigDecimal thcKm;
  private List<String> cnotes;
  private List<RlhFeederDataCNDetailsDTO> cnDetailsList;
  /**
   * The old-prefixed fields mirror vendorCode, vendorType, expenseType and marketVendorName.
   */
  private String oldVendorCode;
  private RlhFeederVendorType oldVendorType;
  private ExpenseType oldExpenseType;
  private String oldMarketVendorName;
}
