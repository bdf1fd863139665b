/*
 * Declares the operations for purchase orders: lookup by code as a DTO or an entity, upsert,
 * status actions, rejection and PDF generation tasks, filtered summaries and paged lists, GRN
 * records per order and component, line items, action logs, item history, vendor invoice numbers,
 * and the purchase request makers for an order.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.ItemHistoryDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualEstimateLineItemExtendedDTO;
import com.dortavik.expense.invoicing.dto.procurement.GrnDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderFilterResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderResponseDTO;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrderComponent;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PurchaseOrderService {
    PurchaseOrderResponseDTO getByCode(String purchaseOrderCode);

    /**
     * Force-closes one component by its id; the Boolean argument is passed through as given.
     */
    void forceCloseComponent(Long id, Boolean mailAccS);

    PurchaseOrder getEntityByCode(String purchaseOrderCode);

    void upsertPurchaseOrder(PurchaseOrderRequestDTO purchaseOrderRequestDTO);

    void createRejectionTask(PurchaseOrder purchaseOrder, StatusAction remark);

    void createPdfGenerationTask(PurchaseOrder id);

    Map<String, EstimateSummaryDTO> filterPurchaseOrderSummary(PurchaseOrderFilterRequestDTO purchaseOrderFilterRequestDTO);

    /**
     * Paged filter query whose page number and size are primitive ints, so neither can be null.
     */
    PaginatedResponse<PurchaseOrderFilterResponseDTO> filterPurchaseOrders(PurchaseOrderFilterRequestDTO purchaseOrderFilterRequestDTO, int pageNumber,
            int pageSize);

    /**
     * Applies a status action with remark text to the order with this code and returns the
     * resulting entity.
     */
    PurchaseOrder performStatusAction(StatusAction action, String code, String remarkString);

    void shareGrn(GrnDTO componentCode);

    List<GrnDTO> getGrn(String code, String componentCode);

    GrnDTO updateGrn(GrnDTO grnDTO);

    /**
     * Returns lines in the manual estimate extended line item type, so purchase order lines share
     * the shape used for manual estimate line items.
     */
    List<ManualEstimateLineItemExtendedDTO> getLineItems(String code, String componentCode);

    List<EntityActionLedgerDTO> getActionLogs(String code);

    ItemHistoryDTO getItemHistory(String itemName);

    List<GrnDTO> getGrnComponent(Long componentId);

    /**
     * Loads components by id from any Collection, not just a List.
     */
    List<PurchaseOrderComponent> getComponentByIds(Collection<Long> ids);

    Set<String> getInvoiceNumbers(String vendorCode);

    List<PurchaseOrder> getByStatus(PurchaseOrderStatus partiallyPaid);

    /**
     * Records a ledger URL for the order with this code and marks it approved in a single call.
     */
    void upsertUrlEntryAndMarkApproved(String code, String ledgerUrl);

    Set<String> getPurchaseRequestMakers(String code);
}
