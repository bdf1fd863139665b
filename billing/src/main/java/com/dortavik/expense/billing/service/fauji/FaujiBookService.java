/*
 * Declares the book-level operations for Fauji expenses, from building books over day-id ranges
 * and taking attendance uploads to listing, per-status summaries, charge and address lookups,
 * status transitions and provision totals. FaujiHandler delegates almost all book work here: it
 * passes day ranges it has already clamped and section rows it has already labelled, and it casts
 * listing results to Fauji-specific DTOs, so implementations must return those subtypes.
 */
package com.dortavik.expense.billing.service.fauji;

import com.dortavik.compass.vendorcontractapi.dto.fauji.FaujiContractDTO;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetUploadDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookFixedChargeDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingTerm;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBook;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.dtos.VendorSettingDTO;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FaujiBookService {

    /**
     * fromDateId and toDateId are day ids from DurationUtils.getDaysLocalEpoch; FaujiHandler
     * passes the term's effective day and the earlier of yesterday (IST) and the contract expiry
     * day, together with the term it has just updated.
     */
    void updateAndCreateBooks(Integer fromDateId, Integer toDateId, FaujiContractDTO contractDTO, FaujiBillingTerm
            faujiBillingTerm);

    void createBooks(Integer dayId);

    /**
     * FaujiHandler casts every item in the returned page content to FaujiBookLiteDTO, so
     * implementations must return that subtype.
     */
    PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(ExpenseBookFilterDTO expenseBookFilterDTO, Integer page,
                                                           Integer size);

    Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

    void uploadAttendanceSheet(AttendanceSheetUploadDTO attendanceSheetUploadDTO);

    FaujiBook getByDateContractCodeAndOuCode(Integer dateId, String contractCode, String ouCode);

    void uploadAttendance(AttendanceDTO attendanceDTO);

    AdjustmentChargeListDTO getAdjustmentCharges(String bookCode);

    /**
     * Fills the given row in place: the caller has already set the section name and display name
     * and keeps using the same object afterwards, which is why nothing is returned.
     */
    void populateSectionHeaderDetails(BookDetailSectionHeader sectionHeader, String bookCode,
                                      BookDetailSummaryRowDTO bookDetailSummaryRowDTO);

    BillingAddressDetailDTO getFaujiBookBillingAddressDTO(String bookCode);

    FaujiBookFixedChargeDTO getFixedCharges(String bookCode);

    void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO);

    void recordStatusTransition(List<FaujiBook> faujiBooks, BookStatus status, String userName);

    List<InvoicingComponentDTO> readFaujiComponents(List<String> bookCodes);

    FaujiBook getBookByCode(String bookCode);

    void prePersistAndSave(ExpenseBook expenseBook);

    /**
     * from and to are timestamps passed straight through from FaujiHandler.getBookProvisionAmount,
     * which always supplies Constants.PROVISION_ELIGIBLE_STATUS as the status set.
     */
    List<ProvisionSummaryDTO> getProvisionAmount(Long from, Long to, Set<BookStatus> statuses);

    FaujiBook createFaujiBookCharges(FaujiBook faujiBook, BigDecimal amount);
}
