/*
 * Carries a compact summary of one payable entity, including its vendor, due details and amount
 * breakdown; with only @Builder and @Data, instances are created through the builder.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.payment.enums.PayableEntityType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PayableEntityLiteDTO {

  private String identifier;

  private String vendorName;

  private String vendorCode;

  private ExpenseType expenseType;

  private Long dueDate;

  private PayableEntityType entityType;

  private String referenceId;

  private DueStatus dueStatus;

  private BigDecimal totalAmount;

  private BigDecimal clearedAmount;

  private BigDecimal disputedAmount;

  private BigDecimal unscheduledAmount;

  private Boolean isSuggested;

  private String status;
}
