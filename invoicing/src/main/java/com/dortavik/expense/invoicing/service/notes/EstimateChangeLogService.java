/*
 * Contract for reading and writing estimate change logs and their change components, and for
 * turning them into suggested notes, summaries and downloads. All shown lookups are keyed by
 * expense type plus an estimate number, note number, book codes or an actual number.
 */
package com.dortavik.expense.invoicing.service.notes;

import com.dortavik.expense.billing.dto.ChangeLogLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.dto.notes.ComponentChangeDetailDTO;
import com.dortavik.expense.invoicing.dto.notes.SuggestedNoteComponentDTO;
import com.dortavik.expense.invoicing.dto.notes.SuggestedNoteDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeComponent;
import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeLog;
import com.dortavik.expense.invoicing.enums.ChangeLogStatus;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

public interface EstimateChangeLogService {

  /**
   * Returns one page of suggested notes. The results are filtered by vendors, estimate numbers,
   * note type, an amount range from fromAmount to toAmount, and a date range from fromDate to
   * toDate.
   */
  PaginatedResponse<SuggestedNoteDTO> get(
      ExpenseType expenseType,
      List<String> vendors,
      List<String> estimateNumbers,
      NoteType type,
      BigDecimal fromAmount,
      BigDecimal toAmount,
      Long fromDate,
      Long toDate,
      int page,
      int size);

  List<SuggestedNoteComponentDTO> get(String estimateNumber, ExpenseType expenseType);

  /**
   * Overload without a status filter; the version below narrows the same lookup to one
   * ChangeLogStatus.
   */
  ComponentChangeDetailDTO getComponentChangeLogs(ExpenseType expenseType, String estimateNumber);

  /**
   * Takes the estimate already resolved by the caller; EstimateChangeLogEventServiceImpl loads it
   * from the log's book code before calling.
   */
  void handleChangeLogs(ChangeLogLiteDTO changeLogLiteDTO, Estimate estimate);

  List<ProvisionSummaryDTO> getProvisionSummary(ExpenseType expenseType, Long estimateId);

  List<SuggestedNoteComponentDTO> getNoteLogs(String noteNumber, ExpenseType expenseType);

  List<EstimateChangeComponent> getChangeComponentForNote(String noteNumber, ExpenseType expenseType);

  ComponentChangeDetailDTO getComponentChangeLogs(ExpenseType expenseType, String estimateNumber, ChangeLogStatus status);

  List<EstimateChangeComponent> getChangeComponents(ExpenseType expenseType, List<String> bookCodes, ChangeLogStatus status);

  void save(EstimateChangeLog estimateChangeLog);

  void save(List<EstimateChangeComponent> estimateChangeComponents);

  EstimateChangeLog getChangeLog(String actualNumber);

  /**
   * Takes the same filters as the paged get, but without page and size.
   */
  FileDTO download(
      ExpenseType expenseType,
      List<String> vendors,
      List<String> estimateNumbers,
      NoteType type,
      BigDecimal fromAmount,
      BigDecimal toAmount,
      Long fromDate,
      Long toDate);

  /**
   * Scoped to one estimate and a single book code.
   */
  void resetComponents(String estimateNumber, String bookCode);
}
