/*
 * Minimal book view: id, code, status, vendor code and name, and contract code. Subclasses call
 * this all-args constructor through super, so its parameter order matters.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.expense.billing.enums.BookStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExpenseBookLiteDTO {

  private Long expenseBookId;
  private String expenseBookCode;
  private BookStatus status;
  private String vendorCode;
  private String vendorName;
  private String contractCode;
}
