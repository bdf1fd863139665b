/*
 * Contract for the note lifecycle: creating notes from an estimate's book codes, building PDFs and
 * annexures directly or as schedule tasks, approving or rejecting them, and vendor matching. It
 * also covers filtered listing, summaries, reports and downloads, plus lookups by note, estimate
 * and actual numbers. Shown callers: the change-log event service calls createNote for a single
 * book code after an auto-approved change, and the annexure task handler calls generateAnnexure
 * with a note number read from its payload.
 */
package com.dortavik.expense.invoicing.service.notes;

import com.dortavik.expense.invoicing.dto.EstimateComponentWrapper;
import com.dortavik.expense.invoicing.dto.EstimateDTO;
import com.dortavik.expense.invoicing.dto.EstimateMatchingDTO;
import com.dortavik.expense.invoicing.dto.EstimateReportDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.dto.MatchingRequestDTO;
import com.dortavik.expense.invoicing.dto.MatchingResponseDTO;
import com.dortavik.expense.invoicing.dto.notes.NoteSubComponentDTO;
import com.dortavik.expense.invoicing.entity.mongo.EstimateVendorKey;
import com.dortavik.expense.invoicing.entity.mysql.EstimateUrl;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.Action;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface NoteService {

  /**
   * Takes the estimate number and the book codes to include; the event service passes a
   * one-element list.
   */
  void createNote(String estimateNumber, List<String> bookCodes);

  EstimateUrl createNotePdf(String noteNumber);

  String generateAnnexure(String noteNumber);

  /**
   * Unlike createNotePdf, this returns a ScheduleTask instead of the generated URL.
   */
  ScheduleTask createNotePdfTask(String noteNumber);

  ScheduleTask createNoteAnnexureTask(String noteNumber);

  void approve(List<String> noteNumbers);

  /**
   * Two-argument form; the overload below also takes a flag saying whether the rejection is for
   * the vendor.
   */
  void reject(String noteNumber, String reason);

  void reject(String noteNumber, String reason, boolean rejectedForVendor);

  Note getByNoteNumber(String noteNumber);

  void submitEstimateMatching(EstimateMatchingDTO estimateMatchingDTO);

  /**
   * One method serves several changes to a matching, selected by the Action value.
   */
  void updateEstimateMatching(EstimateMatchingDTO estimateMatchingDTO, Action action);

  void bulkApproveEstimateMatching(List<Long> matchingIds);

  EstimateMatchingDTO getEstimateMatching(Long taskId);

  EstimateMatchingDTO getAndCreateEstimateMatching(String vendorCode);

  EstimateDTO getVendorDetails(String vendorCode);

  PaginatedResponse<MatchingResponseDTO> getMatchingEstimates(MatchingRequestDTO requestDTO, Integer page, Integer size);

  /**
   * Builds one file for several notes of the given document type, with annexures added when
   * withAnnexure is true.
   */
  FileDTO download(DocumentType documentType, List<String> noteNumbers, boolean withAnnexure);

  EstimateComponentWrapper getComponents(String vendorCode);

  /**
   * Paged listing of notes. The same filter set, without paging, drives getSummary and
   * validateDownload. The from/to pairs give ranges for amount, date and created date.
   */
  PaginatedResponse<EstimateDTO> getNotes(EstimateType estimateType, List<ExpenseType> expenseTypes, List<String> vendors,
                                          List<String> estimateNumbers, List<EstimateStatus> statusList,
                                          BigDecimal fromAmount, BigDecimal toAmount, List<String> noteNumbers, NoteType noteType, Long fromDate,
                                          Long toDate, Long fromCreatedDate, Long toCreatedDate, List<String> stateIds, int page, int size);

  /**
   * Returns summaries keyed by a string and takes the same filters as getNotes, except status list
   * and paging.
   */
  Map<String, EstimateSummaryDTO> getSummary(EstimateType estimateType, List<ExpenseType> expenseTypes, List<String> vendors,
                                             List<String> estimateNumbers, List<String> noteNumbers, BigDecimal fromAmount, BigDecimal toAmount,
                                             List<String> stateIds, NoteType noteType, Long fromDate, Long toDate, Long fromCreatedDate,
                                             Long toCreatedDate);

  List<EstimateReportDTO> getNoteReportDTOs(
      List<ExpenseType> expenseTypes,
      List<String> vendors,
      List<String> estimateNumbers,
      List<EstimateStatus> statusList,
      List<String> noteNumbers,
      BigDecimal fromAmount, BigDecimal toAmount,
      Long fromDate, Long toDate, Long fromCreatedDate,
      Long toCreatedDate, NoteType noteType);

  /**
   * Takes getNotes' filters without paging, so a download can be checked before the file is built.
   */
  void validateDownload(EstimateType estimateType, List<ExpenseType> expenseTypes, List<String> vendors,
                        List<String> estimateNumbers, List<EstimateStatus> statusList, List<String> noteNumbers,
                        BigDecimal fromAmount, BigDecimal toAmount, List<String> stateIds, NoteType noteType,
                        Long fromDate, Long toDate, Long fromCreatedDate, Long toCreatedDate);

  /**
   * Moves a note identified by its vendor key away from oldStatus, recording reason; returns a
   * Boolean outcome.
   */
  Boolean changeNoteStatusByVendor(EstimateVendorKey key, EstimateStatus oldStatus, String reason);

  EstimateDTO getNoteInfo(EstimateVendorKey key);

  List<NoteSubComponentDTO> getComponentChangeLogsForNote(ExpenseType expenseType, String noteNumber);

  /**
   * The number depends on both the expense type and the note's grand total.
   */
  String generateNoteNumber(ExpenseType expenseType, BigDecimal grandTotal);

  void saveAll(Set<Note> notes);

  List<Note> getApprovedNotesByEstimateNumber(String estimateNumber);

  List<Note> getUnapprovedNotesByEstimateNumber(String estimateNumber);

  Note getByActualNumberAndVendorAndStatusNotRejected(String actualNumber, String vendorCode,
                                                      String estimateNumber);

  /**
   * Takes a set of estimate ids and returns the subset that still has at least one note that is
   * not rejected.
   */
  Set<String> getNotRejectedNoteEstimateIdsIn(Set<String> idSetForEstimateHavingUnapprovedNotes);

  List<Note> getByActualNumberIn(Collection<String> reversalNoteActualNumbers);

  List<Note> getByActualNumberAndEstimateNumber(String actualNumber, String estimateNumber);
}
