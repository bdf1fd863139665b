/*
 * Plain Lombok holder pairing an expense type with a book code, change-log id and total amount,
 * created through the builder or either generated constructor.
 */
package com.dortavik.expense.billing.dto.provision;

import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class NoteApprovalProvisionDTO {
  private ExpenseType expenseType;

  private String bookCode;
  private Long changeLogId;
  private BigDecimal totalAmount;
}
