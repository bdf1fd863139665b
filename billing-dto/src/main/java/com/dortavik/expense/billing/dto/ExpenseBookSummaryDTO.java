/*
 * One aggregate row for a single BookStatus, with an amount and a count; the builder or the
 * constructor takes status, amount and count in that order.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExpenseBookSummaryDTO {

  private BookStatus status;
  private BigDecimal amount;
  private Long count;
}
