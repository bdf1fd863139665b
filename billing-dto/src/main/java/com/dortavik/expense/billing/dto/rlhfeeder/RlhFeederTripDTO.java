/*
 * Holds one trip's data as a plain mutable bean whose getters, setters, equals, hashCode and
 * toString Lombok generates from the fields below; no field is validated or defaulted, so any of
 * them may be null.
 */
package com.dortavik.expense.billing.dto.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederTripActivityType;
import com.dortavik.vms.enums.LineHaulType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class RlhFeederTripDTO {

  private Long thcId;
  private RlhFeederTripActivityType activityType;
  private RlhFeederBaseChargeCriteria chargeCriteria;
  private String rlhVehicleType;
  private String vehicleNumber;
  private String originOuCode;
  private String originOuName;
  /**
   * Lombok setters store the list references as given without copying, so later changes the caller
   * makes to these lists show through in this object.
   */
  private List<String> touchPointOuCodes;
  private List<String> touchPointOuNames;
  private String destinationOuCode;
  private String destinationOuName;
  private Long tripStartTimestamp;
  private Long tripEndTimestamp;
  private BigDecimal ouPcKm;
  private BigDecimal thcKm;
  private BigDecimal actualWeight;
  private List<String> cnotes;
  private LineHaulType lineHaulType;

}
