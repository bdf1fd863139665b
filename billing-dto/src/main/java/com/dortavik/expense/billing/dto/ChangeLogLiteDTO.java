/*
 * Compact change record keyed by its id. It links a book code and a provision code with the
 * expense type, the change amount and an auto-approval flag that may be null.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeLogLiteDTO {

  private Long changeLogId;
  private String bookCode;
  private String provisionCode;
  private ExpenseType expenseType;
  private BigDecimal changeAmount;
  private Boolean isAutoApproved;
}
