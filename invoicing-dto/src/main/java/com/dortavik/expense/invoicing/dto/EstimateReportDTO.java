/*
 * Carries one estimate's summary row for reporting as a Lombok @Data bean, so each field gets a
 * getter and setter, and equality compares all fields.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class EstimateReportDTO {

  private String estimateNumber;

  private ExpenseType expenseType;

  private EstimateType estimateType;

  private String vendorName;

  private String vendorCode;

  private String invoiceId;

  /**
   * Times and the due date are plain Long values rather than date types, and this class does not
   * fix their unit.
   */
  private Long createdTimestamp;

  private Long billedFrom;

  private Long billedTo;

  private Long numberOfComponents;

  private BigDecimal totalAdjustmentCharge;

  private BigDecimal preTaxAmount;

  private BigDecimal totalGst;

  private BigDecimal totalAmount;

  private Long dueDate;

  private EstimateStatus status;
}
