/*
 * Read contract for estimate change logs: counting and paging suggested notes filtered by expense
 * type, vendor and branch codes, note type, an amount range and dates; loading change components
 * by estimate number or note number; and provision summaries per expense type and city id.
 */
package com.dortavik.expense.invoicing.dao.mysql;

import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.invoicing.dto.notes.EstimateChangeLogDTO;
import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeComponent;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

public interface EstimateChangeLogDao {


	Long countSuggestedNotes(ExpenseType expenseType,
						List<String> vendorCodes, List<String> branchCodes, NoteType noteType,
						BigDecimal minAmount, BigDecimal maxAmount, Long fromDate, Long toDate);

	/**
	 * Takes the same filters as countSuggestedNotes plus pageNumber and pageSize, so the count can
	 * size the pages.
	 */
	List<EstimateChangeLogDTO> getChangeLogs(ExpenseType expenseType,
													 List<String> vendorCodes, List<String> branchCodes, NoteType noteType, BigDecimal minAmount,
													 BigDecimal maxAmount, Long fromDate, Long toDate, int pageNumber,
													 int pageSize);

	List<EstimateChangeComponent> getChangeComponents(String estimateNumber);

	List<EstimateChangeComponent> getNoteChangeComponents(String noteNumber);

	List<ProvisionSummaryDTO> getProvisionAmount(ExpenseType expenseType, Long cityId);
}
