/*
 * Filter of a list of expense types plus a single Long dateRange value; the caller decides how a
 * null or empty list is read.
 */
package com.dortavik.expense.billing.dto.provision;

import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import lombok.Data;

@Data
public class ProvisionFilterRequestDTO {

  private List<ExpenseType> expenseTypes;
  private Long dateRange;
}
