package com.dortavik.expense.billing.dto.rent;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * one adjustment charge for every rent book the filter finds
 */
@Data
@NoArgsConstructor
public class RentAdjustmentChargePostDTO {

  private RentBookAdjustmentChargeDTO adjustmentChargeDTO;
  private ExpenseBookFilterDTO expenseBookFilterDTO;
}
