/*
 * Declares the rent book operations: status changes and orphan marking, lookups by contract or
 * reference code and day-id range, regenerating or extending books for a date range from a billing
 * term, charge and section details for display, filtered paging and summaries, and provision
 * totals. RentHandler drives the main flow: it reads the existing books, calls updateBooksForDates
 * or extendBooksFromDate, then orphans books outside the new range, filtering by
 * orphanApplicableStatus.
 */
package com.dortavik.expense.billing.service.rent;

import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.dto.rent.RentAdjustmentChargePostDTO;
import com.dortavik.expense.billing.dto.rent.RentBookFixedChargeDTO;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.expense.billing.entity.mysql.RentBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RentBookService {

  void changeStatus(List<RentBook> rentBooks, BookStatus status, String comment);

  void recordStatusTransition(List<RentBook> rentBooks, BookStatus status, String comment);

  /**
   * RentHandler passes books of a contract that fall outside its current day range, or all of a
   * contract's books when the contract is discarded.
   */
  void markBooksOrphan(List<RentBook> rentBooks);

  void markBooksUnOrphaned(List<RentBook> rentBooks);

  List<RentBook> getByContractCodeAndStatusIn(
      String contractCode, List<BookStatus> bookStatuses);

  /**
   * Day ids are day counts from the local epoch, as produced by DurationUtils.getDaysLocalEpoch.
   * RentHandler uses this query to find books left outside a contract's new range.
   */
  List<RentBook> getByDateIdNotBetweenAndContractCodeAndStatusIn(
      Integer startDate, Integer endDate, String contractCode, List<BookStatus> bookStatuses);

  List<RentBook> getByDateIdBetweenAndContractCodeAndStatusIn(
      Integer fromDateId, Integer toDateId, String contractCode, List<BookStatus> statuses);

  /**
   * Takes millisecond dates, unlike the day-id queries. RentHandler compares the total charges of
   * the returned books with totals it captured before this call to decide which books get change
   * logs.
   */
  List<RentBook> updateBooksForDates(
      Long fromDate, Long toDate, RentBillingTerm rentBillingTerm);

  List<RentBook> extendBooksFromDate(
      Long fromDate, Long toDate, RentBillingTerm rentBillingTerm);

  /**
   * RentHandler calls this before updateBooksForDates to snapshot each book's charges and linked
   * term; orphaned books are left out of that comparison.
   */
  List<RentBook> getBooksForDatesByReferenceCodeAndExcludeOrphans(
      Integer startDate, Integer endDate, String referenceCode
  );

  void postAdjustmentChargesByFilter(RentAdjustmentChargePostDTO rentAdjustmentChargePostDTO);

  /**
   * The statuses in which a book can still be marked orphan; every orphan lookup in RentHandler
   * filters by this list.
   */
  List<BookStatus> orphanApplicableStatus();

  EntityAction prePersistStatusAndCharges(RentBook rentBook);

  void populateSectionHeaderDetails(
      BookDetailSectionHeader sectionName, String bookCode, BookDetailSummaryRowDTO builder);

  RentBookFixedChargeDTO getFixedCharges(String code);

  AdjustmentChargeListDTO getAdjustmentCharges(String code);

  BillingAddressDetailDTO getRentBookBillingAddressDTO(String rentBookCode);

  PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size);

  Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO);

  List<InvoicingComponentDTO> readRentComponents(List<String> books);

  void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO);

  ExpenseBook getBookByCode(String bookCode);

  void prePersistAndSave(ExpenseBook expenseBook);

  List<String> getDistinctContractByFilters(ExpenseBookFilterDTO expenseBookFilterDTO);

  /**
   * RentHandler passes Constants.PROVISION_ELIGIBLE_STATUS as the status set.
   */
  List<ProvisionSummaryDTO> getProvisionAmount(
      Long startTimestamp, Long endTimestamp, Set<BookStatus> statuses,
      ExpenseType expenseType);
}
