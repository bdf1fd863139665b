/*
 * Counts, pages and summarises PurchaseRequest records through one
 * PurchaseRequestFilterRequestDTO, and separately pages and counts PurchaseRequestComponent
 * records.
 */
package com.dortavik.expense.invoicing.dao.mysql;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestFilterRequestDTO;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequest;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestComponent;

import java.util.List;

public interface PurchaseRequestDAO {
	Long getCount(PurchaseRequestFilterRequestDTO request);
	List<PurchaseRequest> getPurchaseRequests(PurchaseRequestFilterRequestDTO request, Integer page, Integer size);
	List<EstimateSummaryDTO> getSummary(PurchaseRequestFilterRequestDTO request);
	/**
	 * Components use their own filter DTO type, which getComponentCount also takes for the total.
	 */
	List<PurchaseRequestComponent> getPurchaseRequestComponents(PurchaseRequestComponentFilterRequestDTO request, Integer page, Integer size);
	Long getComponentCount(PurchaseRequestComponentFilterRequestDTO request);

}
