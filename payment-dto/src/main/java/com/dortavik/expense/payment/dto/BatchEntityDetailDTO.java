/*
 * Holds one payable entity's detail within a batch. Without a builder or no-args constructor, it
 * is built only through the all-arguments constructor, and Lombok adds accessors, equals and
 * hashCode.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.payment.enums.PayableEntityType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor()
public class BatchEntityDetailDTO {

  /**
   * Constructor parameters follow this field order, identifier first and payableAmount last.
   */
  private String identifier;
  private ExpenseType expenseType;
  private Long dueDate;
  private PayableEntityType type;
  private String referenceId;
  private DueStatus dueStatus;
  private BigDecimal totalAmount;
  private BigDecimal payableAmount;

}
