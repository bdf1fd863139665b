/*
 * Lombok data holder grouping a list of invoicing components under one estimate number, expense
 * type, vendor code and vendor name.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class EstimateComponentWrapper {

  private String estimateNumber;
  private ExpenseType expenseType;
  private String vendorCode;
  private String vendorName;
  private List<InvoicingComponentDTO> components;
}
