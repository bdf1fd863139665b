/*
 * Query contract for Estimate records. getCount, getEstimates and getSummary share a filter set of
 * expense types, vendor and branch codes, note numbers, amount bounds, a date range, and entity
 * and branch ids. Further lookups fetch component counts and sub-components by estimate id, a
 * single estimate by note number, a component summary by component code, and estimates for an
 * entity, branch, vendor and expense type filtered by status strings.
 */
package com.dortavik.expense.invoicing.dao.mysql;

import com.dortavik.expense.invoicing.dto.EstimateComponentCountDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentSummaryDTO;
import com.dortavik.expense.invoicing.dto.EstimateSubComponentDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

public interface EstimateDao {

	Long getCount(List<ExpenseType> expenseTypes, List<String> vendorCodes,
						  List<String> branchCodes, List<String> noteNumbers, List<EstimateStatus> statuses,
						  BigDecimal minAmount, BigDecimal maxAmount, Long fromDate,Long toDate,Long entityId,Long branchId);

	/**
	 * Same filters as getCount plus pageNumber and pageSize, so a total from getCount can drive
	 * paging.
	 */
	List<Estimate> getEstimates(List<ExpenseType> expenseTypes, List<String> vendorCodes,
							List<String> branchCodes, List<String> noteNumbers, List<EstimateStatus> statuses,
							BigDecimal minAmount, BigDecimal maxAmount, Long fromDate,Long toDate,
							Long entityId, Long branchId,
							Integer pageNumber,Integer pageSize);

	/**
	 * Unlike getCount and getEstimates, this takes no statuses parameter.
	 */
	List<EstimateSummaryDTO> getSummary(List<ExpenseType> expenseTypes, List<String> vendorCodes,
										List<String> branchCodes, List<String> noteNumbers,
										BigDecimal minAmount, BigDecimal maxAmount, Long fromDate,Long toDate,
										Long entityId,Long branchId);


	List<EstimateComponentCountDTO> getComponentCount(List<Long> estimateIds);

	/**
	 * Overloaded for a batch of estimate ids or for a single id.
	 */
	List<EstimateSubComponentDTO> getSubComponents(List<Long> estimateIds);
	List<EstimateSubComponentDTO> getSubComponents(Long estimateId);

	Estimate findByNoteNumber(String noteNo) ;

	EstimateComponentSummaryDTO getEstimateByComponentCode(String componentCode, ExpenseType expenseType);

	List<Estimate> findByOverlappingBillingPeriod(Long expenseEntityId, Long expenseEntityBranchId,
												  ExpenseType expenseType, String vendorCode, List<String> estimateStatus);
}
