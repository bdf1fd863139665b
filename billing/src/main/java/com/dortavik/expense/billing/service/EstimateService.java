/*
 * Declares reads and updates of estimate components per expense type. These cover listing unbilled
 * components, marking or resetting them for auto invoicing, changing their status and billing
 * flag, and bulk-fetching helpers by component code.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.helper.dto.EstimateComponentHelper;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collection;
import java.util.List;

public interface EstimateService {

    List<EstimateComponentDTO> getUnbilledComponents(ExpenseType expenseType, ComponentRequestDTO request);

    Collection<EstimateComponentDTO> fetchUnbilledComponentsAuto(ExpenseType expenseType, ComponentRequestDTO request);

    /**
     * Besides the expense type, this takes a filter, a Long count and an int number of days, and
     * returns an auto-invoice request DTO.
     */
    AutoInvoiceRequestDTO markForAutoInvoicing(ExpenseType expenseType, ExpenseBookFilterDTO filter, Long count, int numberOfDays);

    Integer resetAutoInvoicing(ExpenseType expenseType, List<String> componentCodes);

    Boolean changeComponentStatusAndBillingFlag(ExpenseType bp, ComponentRequestDTO requestDTO);

    Collection<EstimateComponentHelper> createQueryAndFetchComponentBulk(ExpenseType expenseType, List<String> components);
}
