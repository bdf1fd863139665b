/*
 * Summarises how one estimate changed, identifying the estimate and vendor and giving an atom
 * count and the difference amount, with Lombok supplying accessors.
 */
package com.dortavik.expense.invoicing.dto.notes;

import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class EstimateChangeLogDTO {

  private Long estimateId;
  private String estimateNumber;
  private ExpenseType expenseType;
  private String vendorCode;
  private String vendorName;
  private Long numberOfAtoms;
  private BigDecimal differenceAmount;

  public EstimateChangeLogDTO(Long estimateId,
      String estimateNumber, ExpenseType expenseType, String vendorCode, String vendorName,
      Long numberOfAtoms, BigDecimal differenceAmount) {
    this.estimateId = estimateId;
    this.estimateNumber = estimateNumber;
    this.expenseType = expenseType;
    this.vendorCode = vendorCode;
    this.vendorName = vendorName;
    this.numberOfAtoms = numberOfAtoms;
    this.differenceAmount = differenceAmount;
  }
}
