/*
 * Groups one change entry for a book: its code, expense type, creation time and change amount.
 * Field-level details sit in ChangeLogDetailDTO rows and charge-level parts in
 * ChangeLogComponentDTO rows.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeLogDTO {

  private String bookCode;
  private ExpenseType expenseType;
  private Long createdAt;
  private BigDecimal changeAmount;
  private List<ChangeLogDetailDTO> changeLogDetailDTOs;
  private List<ChangeLogComponentDTO> changeLogComponentDTOS;
}
