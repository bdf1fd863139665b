/*
 * Contract for advance entities, which record an advance payment or collection against a vendor.
 * It covers creation and lookup by identifier, and building a security-deposit proposal from a
 * contract. It also covers paged listing and per-status counts filtered by vendor codes, statuses
 * and a date range, and approval or rejection through an Action. The implementation in this
 * package keeps the approval chain and fills open amounts from the payment service.
 */
package com.dortavik.expense.invoicing.service.advance;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceEntityContractDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceEntityDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceEntityLiteDTO;
import com.dortavik.expense.invoicing.enums.Action;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Map;

public interface AdvanceEntityService {

    AdvanceEntityDTO createEntity(AdvanceEntityDTO advanceEntityDTO);

    AdvanceEntityDTO getEntity(String entityId);

    AdvanceEntityContractDTO getEntityByContract(ExpenseType expenseType, String contractCode, String vendorCode);

    PaginatedResponse<AdvanceEntityLiteDTO> getAdvanceEntities(
        List<String> vendorCodes, List<EstimateStatus> estimateStatuses, Long fromDate, Long toDate, int page, int size);

    Map<String, EstimateSummaryDTO> getSummary(
        List<String> vendorCodes, List<EstimateStatus> estimateStatuses, Long fromDate, Long toDate);

    void changeStatus(String entityId, Action action);
}
