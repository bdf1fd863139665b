/*
 * Holds a condensed view of an expense book for feeder trips. It combines the inherited book
 * fields (id, code, status, vendor code, vendor name, contract code) with trip, vehicle, route,
 * amount and status details declared here. Lombok generates getters, setters and toString. The
 * all-argument constructor fills both the parent's fields and this class's fields in one call.
 */
package com.dortavik.expense.billing.dto.rlhfeeder;

import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederSpotStatus;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederTripActivityType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederVendorType;
import com.dortavik.vms.enums.LineHaulType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * Because callSuper is true, two objects with identical fields here but different inherited fields
 * are unequal, and the hash code also mixes in the parent's values.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@Slf4j
public class RlhFeederBookLiteDTO extends ExpenseBookLiteDTO {

  private RlhFeederVendorType vendorType;

  private String vehicleType;

  private String vehicleNumber;

  private RlhFeederTripActivityType rlhFeederTripActivityType;

  private Boolean isMergedEntity;

  private Long tripStartDate;

  private Long tripEndDate;

  private RlhFeederBookType bookType;

  private String originOuCode;

  /**
   * The constructor keeps the caller's list reference rather than a copy, so later changes to that
   * list show through this object.
   */
  private List<String> touchPointOuCodes;

  private String destinationOuCode;

  private BigDecimal preTaxAmount;

  private RlhFeederSpotStatus spotStatus;

  private LineHaulType lineHaulType;

  private Long thcId;

  public RlhFeederBookLiteDTO(
      Long expenseBookId,
      String expenseBookCode,
      BookStatus status,
      String vendorCode,
      String marketVendorName,
      RlhFeederVendorType vendorType,
      String vehicleType,
      String vehicleNumber,
      String contractCode,
      RlhFeederTripActivityType rlhFeederTripActivityType,
      Boolean isMergedEntity,
      Long tripStartDate,
      Long tripEndDate,
      RlhFeederBookType bookType,
      String originOuCode,
      List<String> touchPointOuCodes,
      String destinationOuCode,
      BigDecimal preTaxAmount,
      RlhFeederSpotStatus spotStatus,
      LineHaulType lineHaulType,
      Long thcId) {
    // No parent constructor with arguments is called, so the inherited fields are filled through
    // the parent's setters after the implicit no-argument super call.
    super.setExpenseBookId(expenseBookId);
    super.setExpenseBookCode(expenseBookCode);
    super.setStatus(status);
    super.setVendorCode(vendorCode);
    // The market vendor name is stored in the parent's vendorName field; this class has no field
    // of its own for it.
    super.setVendorName(marketVendorName);
    super.setContractCode(contractCode);
    this.vendorType = vendorType;
    this.vehicleType = vehicleType;
    this.vehicleNumber = vehicleNumber;
    this.rlhFeederTripActivityType = rlhFeederTripActivityType;
    this.isMergedEntity = isMergedEntity;
    this.tripStartDate = tripStartDate;
    this.tripEndDate = tripEndDate;
    this.bookType = bookType;
    this.originOuCode = originOuCode;
    this.touchPointOuCodes = touchPointOuCodes;
    this.destinationOuCode = destinationOuCode;
    this.preTaxAmount = preTaxAmount;
    this.spotStatus = spotStatus;
    this.lineHaulType = lineHaulType;
    this.thcId = thcId;
  }

  /**
   * Leaves every field declared here null; callers fill them afterwards through the Lombok
   * setters.
   */
  public RlhFeederBookLiteDTO() {
  }

}
