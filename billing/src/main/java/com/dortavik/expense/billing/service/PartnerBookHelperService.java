/*
 * Declares the data access for partner expense books: finding books by code, cnote, run sheet,
 * vendor code with ou code and date range, contract or status; creating and saving books; and
 * reading, adding or creating their charges. Paged filtering returns raw entities and summary
 * queries return DTOs. getEntityType exposes an EntityType value. PartnerBookService.getService
 * hands out an instance of this interface per ExpenseType.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.response.PaginatedResponse;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

public interface PartnerBookHelperService {

    PartnerExpenseBook getBookByCode(String bookCode);

    /**
     * Takes any Collection of cnote strings and returns the matching books as a List.
     */
    List<PartnerExpenseBook> getBookByCnote(Collection<String> cnotes);

    PartnerExpenseBook createBook();

    void save(List<PartnerExpenseBook> bookList);

    PartnerExpenseBook getExpenseBook(ExpenseBookCharge expenseBookCharge);

    EntityType getEntityType();

    List<PartnerExpenseBook> getBookByVendorCodeAndContractOuCodeAndDateBetween(String vendorCode, String ouCode, Long startDate, Long endDate);

    List<PartnerExpenseBook> getBookByVendorCodeAndRunSheetOuCodeAndDateBetween(String vendorCode, String ouCode, Long startDate, Long endDate);

    List<PartnerExpenseBook> getBookByVendorCodeAndDateBetweenAndMissingContract(String vendorCode, Long startDate, Long endDate);

    /**
     * Returns a single BigDecimal for the contract over the given start and expiration dates, not
     * a per-book list.
     */
    BigDecimal getTotalChargeAndMinimumGuaranteeChargeForDurationByContract(PartnerBillingTerm contract, Long contractStartDate, Long contractExpirationDate);

    List<PartnerExpenseBook> getBookByContractAndDateBetween(PartnerBillingTerm contract, Long contractStartDate, Long contractExpirationDate);

    /**
     * The charge type is passed as a plain String rather than an enum.
     */
    List<ExpenseBookCharge> getFixedChargeByBooksAndChargeType(List<PartnerExpenseBook> books, String chargeType);

    List<PartnerBookCharge> getChargeByBook(ExpenseBook book);

    /**
     * Accepts the book as the base ExpenseBook type, while getNewCharge below needs a
     * PartnerExpenseBook.
     */
    void addChargeByBook(ExpenseBook book, ExpenseBookCharge expenseBookCharge);

    PartnerBookCharge getNewCharge(PartnerExpenseBook book);

    List<PartnerExpenseBook> getBookByRunSheet(RunSheet runSheet);

    List<PartnerExpenseBook> getByVendorCodeAndStatusIn(String vendorCode, List<BookStatus> statuses);

    PaginatedResponse<PartnerExpenseBook> getBooksByFilter(ExpenseBookFilterDTO filterDTO, Integer page, Integer size);

    List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO filterDTO);

    /**
     * The status parameter is named accumulated, but any BookStatus value can be passed.
     */
    List<PartnerExpenseBook> getBookByCodeAndStatus(List<String> bookCodes, BookStatus accumulated);

    List<PartnerExpenseBook> getBookByCodeIn(List<String> bookCodes);

    List<PartnerExpenseBook> getBookByCnoteAndRunSheet(Collection<String> cnoteCodes, RunSheet runSheet);

    /**
     * Takes the same arguments as getBookByCnoteAndRunSheet plus a vendor code.
     */
    List<PartnerExpenseBook> getBookByCnoteAndRunSheetAndVendorCode(Collection<String> cnoteCodes, RunSheet runSheet, String vendorCode);

}
