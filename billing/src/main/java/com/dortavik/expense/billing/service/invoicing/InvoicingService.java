/*
 * Declares one lookup: invoicing components for an expense type and a list of component codes.
 */
package com.dortavik.expense.billing.service.invoicing;

import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

public interface InvoicingService {

  List<InvoicingComponentDTO> readComponents(ExpenseType expenseType, List<String> componentCodes);
}
