/*
 * Fills missing data for one consignment note: pickup and delivery floors, and a basic freight
 * adjustment given as its type, change amount and expense type. The builder and the all-args
 * constructor follow the declared field order.
 */
package com.dortavik.expense.billing.dto.partner;

import com.dortavik.expense.billing.enums.bp.BasicFreightAdjustmentType;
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
public class ConsignmentMissingFieldUpdateDTO {

  private String cnote;
  private Integer pickupFloor;
  private Integer deliveryFloor;
  private BasicFreightAdjustmentType basicFreightAdjustmentType;
  private BigDecimal basicFreightChangeAmount;
  private ExpenseType basicFreightChangeExpenseType;
}
