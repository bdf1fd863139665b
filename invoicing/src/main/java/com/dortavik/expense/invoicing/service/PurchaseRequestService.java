/*
 * Declares the operations for purchase requests, alongside those for purchase orders: lookup by
 * code, upsert, status actions and rejection tasks, force-closing a component, loading line items
 * by id, filtered summaries, paged lists of requests and of their components, action logs, and
 * lookup by status.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestFilterResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestResponseRequestDTO;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequest;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestComponent;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;

import java.util.List;
import java.util.Map;

public interface PurchaseRequestService {
    PurchaseRequestResponseRequestDTO getByCode(String purchaseRequestCode);

    /**
     * Unlike the purchase order variant, this force-close takes only the component id.
     */
    void forceCloseComponent(Long id);

    PurchaseRequest getEntityByCode(String purchaseRequestCode);

    void upsertPurchaseRequest(PurchaseRequestDTO purchaseRequestDTO);

    List<PurchaseRequestComponent> getLineItemByIds(List<Long> ids);

    /**
     * Applies a status action with remark text to the request with this code and returns the
     * resulting entity.
     */
    PurchaseRequest performStatusAction(StatusAction action, String code, String remark);

    Map<String, EstimateSummaryDTO> filterPurchaseRequestSummary(
            PurchaseRequestFilterRequestDTO purchaseRequestFilterRequestDTO);

    PaginatedResponse<PurchaseRequestFilterResponseDTO> filterPurchaseRequests(
            PurchaseRequestFilterRequestDTO purchaseRequestFilterRequestDTO, int pageNumber,
            int pageSize);

    /**
     * Pages over components across requests rather than over whole requests, with a separate
     * filter type.
     */
    PaginatedResponse<PurchaseRequestComponentResponseDTO> filterPurchaseRequestComponents(PurchaseRequestComponentFilterRequestDTO purchaseRequestComponentFilterRequestDTO, int pageNumber, int pageSize);

    List<EntityActionLedgerDTO> getActionLogs(String code);

    List<PurchaseRequest> getByStatus(PurchaseRequestStatus createdId);

    void createRejectionTask(PurchaseRequest purchaseRequest, StatusAction approved);
}
