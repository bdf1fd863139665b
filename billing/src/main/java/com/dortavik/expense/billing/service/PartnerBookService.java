/*
 * Declares the partner expense book service. It covers paged filtering and per-status summaries,
 * persisting books singly or in lists, and lookups by run sheet, cnote, vendor, ou code, dates and
 * codes. It also covers creating a book from a billing term and run sheet; reading charge,
 * adjustment, address and minimum guarantee details; recording status transitions; orphan marking;
 * and provision totals. getService returns the PartnerBookHelperService for an ExpenseType, and
 * many lookups here share a name with a helper method while adding an ExpenseType argument.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.dto.partner.MinimumGuaranteeDetailDTO;
import com.dortavik.expense.billing.dto.partner.PartnerChargeDetailDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PartnerBookService {
    /**
     * Takes no ExpenseType and returns lite DTOs in a PaginatedResponse, whereas the helper's
     * getBooksByFilter returns entities.
     */
    PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(ExpenseBookFilterDTO filterDTO, Integer page, Integer size);

    Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(ExpenseBookFilterDTO filterDTO);

    void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSetting);

    ExpenseBook getBookByCode(ExpenseType expenseType, String bookCode);

    /**
     * This overload takes a list of books and the one below takes a single book; both receive the
     * ExpenseType alongside the books.
     */
    void prePersistAndSave(ExpenseType expenseType, List<PartnerExpenseBook> bookList);

    void prePersistAndSave(ExpenseType expenseType, PartnerExpenseBook book);

    List<PartnerExpenseBook> getActiveBookForRunSheet(ExpenseType expenseType, RunSheet runSheet);

    List<PartnerExpenseBook> getBookByCnote(ExpenseType expenseType, Collection<String> cnotes);

    List<PartnerExpenseBook> getBookByCnoteAndRunSheet(ExpenseType expenseType, Collection<String> cnotes, RunSheet runSheet);

    List<PartnerExpenseBook> getBookByCnoteAndRunSheetAndVendorCode(ExpenseType expenseType, Collection<String> cnotes, RunSheet runSheet, String vendorCode);

    List<PartnerExpenseBook> getBookByVendorCodeAndContractOuCodeAndDateBetween(ExpenseType expenseType, String vendorCode, String ouCode, Long startDate, Long endDate);

    List<PartnerExpenseBook> getBookByVendorCodeAndRunSheetOuCodeAndDateBetween(ExpenseType expenseType, String vendorCode, String ouCode, Long startDate, Long endDate);

    List<PartnerExpenseBook> getBookByVendorCodeAndDateBetweenAndMissingContract(ExpenseType expenseType, String vendorCode, Long startDate, Long endDate);

    /**
     * Builds a book from a billing term, a run sheet, a String-keyed ODAType map, parent hub
     * consignment details and the vendor's billing address. No ExpenseType is passed, unlike the
     * helper's argument-free createBook.
     */
    PartnerExpenseBook createBook(PartnerBillingTerm contract, RunSheet runSheet, Map<String, ODAType> consignmentODAType,
                                  ConsignmentDetails parentHubConsignmentDetails,
                                  BillingAddressDetail vendorBillingAddressDetail);

    /**
     * Works from a book id alone, without an ExpenseType.
     */
    void clean(Long bookId);

    /**
     * Returns the base ExpenseBookCharge type, while the helper's getChargeByBook returns
     * PartnerBookCharge.
     */
    List<ExpenseBookCharge> getChargeByBook(ExpenseType expenseType, ExpenseBook book);

    PartnerBookHelperService getService(ExpenseType expenseType);

    BookDetailSummaryDTO getSectionSummary(ExpenseType expenseType, String bookCode);

    AdjustmentChargeListDTO getAdjustmentCharges(ExpenseType expenseType, String bookCode);

    BillingAddressDetailDTO getBookBillingAddressDTO(ExpenseType expenseType, String bookCode);

    /**
     * The BookDetailSectionHeader argument picks which section's charge details come back for the
     * book code.
     */
    List<PartnerChargeDetailDTO> getChargeDetailsByBookCode(ExpenseType expenseType, BookDetailSectionHeader sectionType, String bookCode);

    MinimumGuaranteeDetailDTO getMinimumGuaranteeDetails(ExpenseType pb, String bookCode);

    /**
     * As in the helper, the status parameter is named accumulated but accepts any BookStatus.
     */
    List<PartnerExpenseBook> getBookByCodeAndStatus(ExpenseType pb, List<String> bookCodes, BookStatus accumulated);

    List<PartnerExpenseBook> getBookByCodeIn(ExpenseType pb, List<String> bookCodes);

    /**
     * Takes a list of books and one BookStatus to record as their transition; the parameter names
     * do not restrict which books or status may be passed.
     */
    void recordStatusTransition(ExpenseType expenseType, List<PartnerExpenseBook> pendingDownloadBook, BookStatus invoiceDownladed);

    List<InvoicingComponentDTO> readPartnerBookComponents(ExpenseType pb, List<String> bookCodes);

    /**
     * Orphan and un-orphan marking take the same arguments: an expense type, the books, a reason
     * and remarks.
     */
    void markBooksOrphan(ExpenseType partnerBook, List<PartnerExpenseBook> orphanBooks, String reason, String remarks);

    void markBooksUnOrphaned(ExpenseType partnerBook, List<PartnerExpenseBook> unOrphanedBooks, String reason, String remarks);

    /**
     * Also takes a list of BookStatus values, which ExpenseHandler.getBookProvisionAmount does
     * not.
     */
    List<ProvisionSummaryDTO> getProvisionAmount(Long fromDate, Long toDate, List<BookStatus> provisionStatuses, ExpenseType expenseType);
}
