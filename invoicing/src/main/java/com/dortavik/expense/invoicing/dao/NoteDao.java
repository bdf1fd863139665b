/*
 * Declares the note queries that filter by expense type, several id lists, status, an amount
 * range, two date ranges and a NoteType. A count, a page and a summary serve one listing together.
 * It also declares component-count and sub-component lookups by estimate ids or by a single poId,
 * and fetches notes by number, vendor code and status.
 */
package com.dortavik.expense.invoicing.dao;

import com.dortavik.expense.invoicing.dto.EstimateComponentCountDTO;
import com.dortavik.expense.invoicing.dto.EstimateSubComponentDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

public interface NoteDao {

  Long getCount(List<ExpenseType> typeList, List<String> trendyIds, List<String> subComCodes,
      List<String> uploadIds, List<EstimateStatus> statusList, BigDecimal amountLower,
      BigDecimal amountUpper, Long fromDate, Long fromEnd, Long startDate, Long endDate,
      NoteType estimateType);

  /**
   * Argument order differs from getCount: statusList comes before uploadIds here. Callers passing
   * both lists positionally must swap them between the two calls.
   */
  List<Note> getNotes(List<ExpenseType> typeList, List<String> trendyIds, List<String> subComCodes,
      List<EstimateStatus> statusList, List<String> uploadIds, BigDecimal amountLower,
      BigDecimal amountUpper, Long fromDate, Long endDate, Long startDate, Long endStart,
      NoteType estimateType, Integer page, Integer size);

  /**
   * Takes no status list, unlike getCount and getNotes.
   */
  List<EstimateSummaryDTO> getSummary(List<ExpenseType> typeList, List<String> trendyIds,
      List<String> subComCodes, List<String> uploadIds, BigDecimal amountLower,
      BigDecimal amountUpper, Long fromDate, Long endDate, Long startDate, Long endStart,
      NoteType estimateType);

  List<EstimateComponentCountDTO> getComponentCount(List<Long> estimateIds);

  List<EstimateSubComponentDTO> getSubComponents(List<Long> estimateIds);

  /**
   * Overload keyed by a single poId instead of a list of estimate ids.
   */
  List<EstimateSubComponentDTO> getSubComponents(Long poId);

  Note getByActualNumberAndVendorAndStatusIn(String actualNumberWithoutSeparators,
      String subComCode, String type, List<EstimateStatus> statuses);

  List<Note> getByNoteNumberAndStatusAndVendor(Set<String> noteNumbers, List<EstimateStatus> status, String subComCode);
}
