/*
 * Declares the provisioning operations: recomputing month-end book provisions, adding estimate and
 * manual amounts, recording approvals of books, notes and fuel entries, applying change-log
 * totals, and paging through stored provisions.
 */
package com.dortavik.expense.billing.service.provision;

import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.provision.NoteApprovalProvisionDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionFilterLineDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionFilterRequestDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface ProvisionService {

  /**
   * Month arguments here are month ids, which the implementation turns into month bounds through
   * DurationUtils.
   */
  void monthEndBooksProvision(Integer month, ExpenseType expenseType);

  void estimateApprovalProvision(Integer month, ExpenseType expenseType, String reference, BigDecimal addedAmount);

  void estimateApprovalProvision(ExpenseType expenseType, ComponentRequestDTO componentRequestDTO);

  /**
   * Map keys are book codes; each value is the approved amount for that book.
   */
  void approvalProvision(ExpenseType expenseType, Map<String, BigDecimal> bookCodeToTotalAmount);

  void noteApprovalProvisionBulk(List<NoteApprovalProvisionDTO> noteApprovalProvisionDTOList);

  void fuelApprovalProvision(String bookCode, BigDecimal amount, String siteCode, Long dateOfEntry, Integer monthSinceEpoch);

  void manualProvision(Integer month, ExpenseType expenseType, String reference, BigDecimal amount);

  /**
   * Page is one-based; the implementation subtracts one before building the page request.
   */
  PaginatedResponse<ProvisionFilterLineDTO> provisionFilter(ProvisionFilterRequestDTO requestDTO, int page, int size);

  void unapprovedChangeLog(Integer month, ExpenseType expenseType);
}
