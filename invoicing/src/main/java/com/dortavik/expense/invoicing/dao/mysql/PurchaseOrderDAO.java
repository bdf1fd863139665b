/*
 * Counts, pages and summarises PurchaseOrder records, each driven by one
 * PurchaseOrderFilterRequestDTO so the results can describe the same set.
 */
package com.dortavik.expense.invoicing.dao.mysql;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderFilterRequestDTO;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;

import java.util.List;

public interface PurchaseOrderDAO {
	Long getCount(PurchaseOrderFilterRequestDTO request);
	List<PurchaseOrder> getPurchaseOrders(PurchaseOrderFilterRequestDTO request, Integer page, Integer size);
	List<EstimateSummaryDTO> getSummary(PurchaseOrderFilterRequestDTO request);

}
