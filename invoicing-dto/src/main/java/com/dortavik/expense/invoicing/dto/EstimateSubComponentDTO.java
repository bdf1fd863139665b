/*
 * Holds one sub-component line of an estimate, with its base amount, GST parts and totals, as a
 * mutable Lombok bean.
 */
package com.dortavik.expense.invoicing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-fields constructor takes its arguments in field declaration order, so reordering fields
 * changes its signature.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class EstimateSubComponentDTO {

  private Long estimateId;

  private String estimateNumber;

  private String componentCode;

  private Long estimateComponentId;

  private String type;

  private Boolean isFixedCharge;

  private BigDecimal baseAmount;

  private BigDecimal igst;

  private BigDecimal cgst;

  private BigDecimal sgst;

  private BigDecimal ugst;

  private BigDecimal outstandingAmount;

  private BigDecimal totalAmount;
}
