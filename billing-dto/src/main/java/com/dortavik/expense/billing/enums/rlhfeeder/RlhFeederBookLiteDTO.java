/*
 * Carries a lightweight summary of one expense book plus route, vehicle, trip-time and spot
 * fields; the full constructor fills every field positionally, split between inherited book fields
 * and those declared here.
 */
package com.dortavik.expense.billing.enums.rlhfeeder;

import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * Lombok generates accessors, toString and equals/hashCode; callSuper makes equality also compare
 * the inherited book fields.
 */
@Slf4j
@Data
@EqualsAndHashCode(callSuper = true)
public class RlhFeederBookLiteDTO extends ExpenseBookLiteDTO {
  private RlhFeederVendorType vendorType;

  private String vehicleType;

  private String vehicleNumber;

  private Long tripStartDate;

  private Long tripEndDate;

  private RlhFeederBookType bookType;

  private String originOuCode;

  private List<String> touchPointOuCodes;

  private String destinationOuCode;

  private BigDecimal preTaxAmount;

  private RlhFeederSpotStatus spotStatus;

  /**
   * Argument order differs from field order: contractCode sits between vehicleNumber and
   * tripStartDate, so positional callers must follow this signature.
   */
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
    Long tripStartDate,
    Long tripEndDate,
    RlhFeederBookType bookType,
    String originOuCode,
    List<String> touchPointOuCodes,
    String destinationOuCode,
    BigDecimal preTaxAmount,
    RlhFeederSpotStatus spotStatus
  ) {
    // Inherited fields go through the parent's setters, while fields declared here are assigned
    // directly.
    this.setExpenseBookId(expenseBookId);
    this.setExpenseBookCode(expenseBookCode);
    this.setStatus(status);
    this.setVendorCode(vendorCode);
    // marketVendorName is stored in the inherited vendorName.
    this.setVendorName(marketVendorName);
    this.setContractCode(contractCode);
    this.vendorType = vendorType;
    this.vehicleType = vehicleType;
    this.vehicleNumber = vehicleNumber;
    this.tripStartDate = tripStartDate;
    this.tripEndDate = tripEndDate;
    this.bookType = bookType;
    this.originOuCode = originOuCode;
    // The caller's list reference is kept as given, so later changes to that list show through
    // this object.
    this.touchPointOuCodes = touchPointOuCodes;
    this.destinationOuCode = destinationOuCode;
    this.preTaxAmount = preTaxAmount;
    this.spotStatus = spotStatus;
  }

  public RlhFeederBookLiteDTO() {
  }
}

// vim: ai et sw=2 sts=2
