/*
 * Declares the manpower book operations: persisting and creating books and charges; fetching books
 * by day-id range, vendor, OU, charge type or status; filtered and paged listings and summaries;
 * section-header details, adjustment charges and provision amounts.
 */
package com.dortavik.expense.billing.service.manpower;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.manpower.ManpowerBookLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.base.ManpowerBook;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.response.PaginatedResponse;

import java.util.List;
import java.util.Set;

public interface ManpowerBookServiceHelper {

  void saveAll(List<ManpowerBook> books);

  /**
   * The range arguments are integer day ids, the same form the handler derives with
   * DurationUtils.getDaysLocalEpoch.
   */
  List<ManpowerBook> getByDateAndVendor(Integer fromDateId, Integer toDateId, String vendorCode);

  List<ExpenseBookCharge> getChargeList(ManpowerBook book);

  ManpowerBook getNewBook();

  ExpenseBookCharge getNewManpowerBookCharge(ManpowerBook book);

  void setChargeList(ManpowerBook book, List<ExpenseBookCharge> charges);

  EntityType getEntityType();

  PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size);

  ExpenseBook getBookByCode(String bookCode);

  /**
   * Returns a single book, so at most one book is expected per day id, service type, contract code
   * and OU code.
   */
  ManpowerBook getBookByDayIdAndServiceTypeAndContractCodeAndOuCode(
      Integer dayId, ManpowerChargeType serviceType, String contractCode, String ouCode);

  /**
   * Returns nothing; its result is whatever it writes into the given summary row for that header
   * and book code.
   */
  void populateSectionHeaderDetails(
      BookDetailSectionHeader header, String code, BookDetailSummaryRowDTO summaryRow);

  /**
   * Narrows the date-and-vendor lookup further by OU code and charge type.
   */
  List<ManpowerBook> getByDateAndVendorAndOuCodeAndChargeType(
      Integer fromDateId, Integer dateId, String vendorCode, String ouCode,
      ManpowerChargeType chargeType);

  AdjustmentChargeListDTO getAdjustmentCharges(String bookCode);

  List<ManpowerBook> getByVendorCodeAndStatusIn(String vendorCode, List<BookStatus> statuses);

  List<ManpowerBookLiteDTO> getBookListByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer activePage, Integer pageSize);

  List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  /**
   * Provision totals cover a timestamp range and only books whose status is in the given set.
   */
  List<ProvisionSummaryDTO> getProvisionAmount(
      Long startTimestamp, Long endTimestamp, Set<BookStatus> bookStatuses);
}
