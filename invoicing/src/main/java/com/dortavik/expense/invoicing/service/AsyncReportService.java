/*
 * Declares two report operations that take the same fifteen arguments: fourteen filters followed
 * by a trailing String named mail. Both return void, so any report output has to leave through
 * something other than the return value.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

public interface AsyncReportService {

	/**
	 * The filter order matches EstimateService.validateDownload but not
	 * EstimateService.getEstimates, which puts invoiceNumbers after maxAmount. Callers forwarding
	 * filters must therefore match them by name, not by position.
	 */
	void generateEstimateReport(EstimateType estimateType, List<ExpenseType> expenseTypes,
								List<String> vendorCodes, List<String> addressCodes,
								List<EstimateStatus> estimateStatuses, List<String> invoiceNumbers,
								BigDecimal minAmount, BigDecimal maxAmount, List<String> estimateNumbers, NoteType noteType,
								Long branchId, Long regionId, Long locationId, Long companyId, String mail);

	/**
	 * Has the same parameter list and order as generateEstimateReport, so both can be fed from one
	 * set of filter values.
	 */
	void generateNoteReport(EstimateType estimateType, List<ExpenseType> expenseTypes,
								List<String> vendorCodes, List<String> addressCodes,
								List<EstimateStatus> estimateStatuses, List<String> invoiceNumbers,
								BigDecimal minAmount, BigDecimal maxAmount, List<String> estimateNumbers, NoteType noteType,
								Long branchId, Long regionId, Long locationId, Long companyId, String mail);

}
