/*
 * Pairs one adjustment charge with an ExpenseBookFilterDTO in a single request body; both start
 * null.
 */
package com.dortavik.expense.billing.dto.rent;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RentAdjustmentChargePostDTO {

  private RentBookAdjustmentChargeDTO adjustmentChargeDTO;
  private ExpenseBookFilterDTO expenseBookFilterDTO;
}
