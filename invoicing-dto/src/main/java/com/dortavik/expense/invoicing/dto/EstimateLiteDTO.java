/*
 * Flat summary of one estimate, holding vendor identity, a billing range, a component count and
 * monetary totals. Lombok generates private-field getters, setters, equals, hashCode and toString.
 * The nine-argument constructor fills every field except totalOutstandingAmount.
 */
package com.dortavik.expense.invoicing.dto;

import java.math.BigDecimal;
import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Data
@ToString
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class EstimateLiteDTO {

  String estimateNumber;

  String vendorCode;

  String vendorName;

  Long billedFrom;

  Long billedTo;

  Long noOfComponents;

  BigDecimal totalAdjustmentCharge;

  BigDecimal preTaxAmount;

  /**
   * Stays null after the nine-argument constructor until its Lombok setter is called. The no-args
   * constructor leaves every field, this one included, null.
   */
  BigDecimal totalOutstandingAmount;

  BigDecimal totalAmount;

  // totalOutstandingAmount is not part of this constructor and is set separately
  public EstimateLiteDTO(
      String estimateNumber,
      String vendorCode,
      String vendorName,
      Long billedFrom,
      Long billedTo,
      Long noOfComponents,
      BigDecimal totalAdjustmentCharge,
      BigDecimal preTaxAmount,
      BigDecimal totalAmount) {
    this.estimateNumber = estimateNumber;
    this.vendorCode = vendorCode;
    this.vendorName = vendorName;
    this.billedFrom = billedFrom;
    this.billedTo = billedTo;
    this.noOfComponents = noOfComponents;
    this.totalAdjustmentCharge = totalAdjustmentCharge;
    this.preTaxAmount = preTaxAmount;
    this.totalAmount = totalAmount;
  }
}
