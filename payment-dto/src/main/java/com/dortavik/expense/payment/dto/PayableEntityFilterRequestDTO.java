/*
 * Holds criteria for filtering payable entities; Lombok generates accessors, a builder, and
 * no-argument and all-argument constructors.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PayableEntityFilterRequestDTO {

  private List<String> entityIds;

  private List<String> vendorCodes;

  private List<ExpenseType> expenseTypes;

  private Long dueFrom; // date

  private Long dueTo; // date

  @NotNull
  private DueStatus dueStatus;

  @NotNull
  private Boolean excludeScheduled;

  private Boolean isSuggested;
}
