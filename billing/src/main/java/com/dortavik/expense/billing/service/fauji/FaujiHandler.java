/*
 * Routes FAUJI expense events and queries onto the Fauji billing-term and book services, after
 * registering itself in the handler registry at startup. Contract activation first refreshes the
 * billing term, then has books created or updated for the day-id range from that term's effective
 * date to the earlier of yesterday in IST and the contract expiry. Expiration and discard both
 * just discard the term. Listing, summaries, charges and provision figures go to the book service;
 * generic ExpenseBook, charge and contract arguments are cast to their Fauji subtypes, so callers
 * must pass Fauji objects.
 */
package com.dortavik.expense.billing.service.fauji;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.fauji.FaujiContractDTO;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingTerm;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBook;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBookCharge;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseHandler;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Singleton Spring bean holding only injected collaborators and the fixed FAUJI key, with no
 * per-request state.
 */
@Service
public class FaujiHandler implements ExpenseHandler {

    private static final Logger log = LoggerFactory.getLogger(FaujiHandler.class);
    /**
     * Key under which init registers this bean; it is also the only type this handler serves,
     * which is why several methods ignore their ExpenseType argument.
     */
    private ExpenseType expenseType = ExpenseType.FAUJI;
    @Autowired
    private ExpenseHandlerRegistry accountHandlerRegistry;
    @Autowired
    private FaujiBookService faujiBookService;
    @Autowired
    private ChangeLogService changeLogService;
    @Autowired
    private FaujiBillingTermService faujiBillingTermService;
    @Autowired
    private EntityApprovalService entityApprovalService;
    @Autowired
    private ICacheFactory cacheFactory;

    /**
     * Runs after injection, so accountHandlerRegistry is non-null when this bean registers itself
     * under FAUJI.
     */
    @PostConstruct
    public void init() {
        accountHandlerRegistry.registerHandler(expenseType, this);
    }

    @Override
    @Transactional
    public void handleContractActivationEvent(VendorContractDTO vendorContractDTO) {
        // Precondition: the event carries a FaujiContractDTO, the type named by
        // getContractDTODeserializationClass; any other subtype throws ClassCastException here.
        FaujiContractDTO faujiContractDTO = (FaujiContractDTO) vendorContractDTO;
        // The term must be updated first, because the book range starts at the effective date of
        // the term this call returns.
        FaujiBillingTerm faujiBillingTerm = faujiBillingTermService.updateBillingTerm(faujiContractDTO);
        Long fromDate = faujiBillingTerm.getEffectiveDate();
        Integer fromDateId = DurationUtils.getDaysLocalEpoch(fromDate);
        // The upper bound is yesterday in IST, so today is excluded from the range.
        Integer toDateId = DurationUtils.getDaysLocalEpoch(DateTime.now().withZone(DurationConstants.IST)
                .minusDays(1).getMillis());
        Integer expiryDateId= DurationUtils.getDaysLocalEpoch(vendorContractDTO.getExpiryDate());
        // Keeps the earlier of yesterday and expiry. Example: effective day 100, yesterday 120 and
        // expiry 110 give the range 100..110; with expiry 130 the range is 100..120.
        toDateId = expiryDateId > toDateId ? toDateId : expiryDateId;
        faujiBookService.updateAndCreateBooks(fromDateId, toDateId, faujiContractDTO, faujiBillingTerm);
    }

    @Override
    @Transactional
    public void handleContractExpirationEvent(VendorContractDTO vendorContractDTO) {
        FaujiContractDTO faujiContractDTO = (FaujiContractDTO) vendorContractDTO;
        // The returned term is not used; expiration and discard run the same path.
        faujiBillingTermService.discardBillingTerm(faujiContractDTO);

    }

    @Override
    @Transactional
    public void handleContractDiscardEvent(VendorContractDTO vendorContractDTO) {
        FaujiContractDTO faujiContractDTO = (FaujiContractDTO) vendorContractDTO;
        faujiBillingTermService.discardBillingTerm(faujiContractDTO);
    }

    @Override
    @Transactional
    public List<EntityActionLedgerDTO> getActionLogs(String bookCode) {
        // Ledger entries are looked up by book code under the FAUJI_BOOK entity type, not by
        // contract.
        return entityApprovalService.getEntityLedger(bookCode, EntityType.FAUJI_BOOK.name());
    }

    @Override
    public Class<?> getContractDTODeserializationClass() {
        // Payloads deserialized into this class are the FaujiContractDTO instances that the casts
        // in the three contract event handlers require.
        return FaujiContractDTO.class;
    }

    @Override
    @Transactional
    public BookDetailSummaryDTO getSectionSummary(String bookCode) {
        // There are always four rows in this order; each is labelled by buildSectionSummary and
        // then filled by the book service for the same bookCode.
        BookDetailSummaryDTO bookDetailSummaryDTO = new BookDetailSummaryDTO();
        bookDetailSummaryDTO.setSummaryRows(new ArrayList<>());
        //populate invoice details section
        bookDetailSummaryDTO.getSummaryRows().add(buildSectionSummary(
                BookDetailSectionHeader.INVOICE_DETAILS, bookCode));
        //populate fauji charges section
        bookDetailSummaryDTO.getSummaryRows().add(buildSectionSummary(
                BookDetailSectionHeader.FAUJI_CHARGES, bookCode));
        //populate adjustment charges section
        bookDetailSummaryDTO.getSummaryRows().add(buildSectionSummary(
                BookDetailSectionHeader.ADJUSTMENT_CHARGES, bookCode));
        //populate change logs section
        bookDetailSummaryDTO.getSummaryRows().add(buildSectionSummary(
                BookDetailSectionHeader.CHANGE_LOGS, bookCode));
        return bookDetailSummaryDTO;
    }

    @Override
    @Transactional
    public Map<String, String> getAdjustmentChargeReasonEnum(ExpenseType expenseType) {
        // The expenseType argument is ignored; the map always comes from
        // Constants.FAUJI_ADJUSTMENTS.
        return CommonUtils.generateAdjustmentReasonMap(Constants.FAUJI_ADJUSTMENTS);
    }

    @Override
    @Transactional
    public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
                                                                  Integer page, Integer size) {
        PaginatedResponse<ExpenseBookLiteDTO> booksByFilter = faujiBookService.getBooksByFilter(expenseBookFilterDTO,
                page, size);
        // Enriches the page in place: each item must be a FaujiBookLiteDTO, and its OU name is
        // resolved from the cache by its OU code before the page is returned.
        booksByFilter.getContent().forEach(expenseBookLiteDTO -> {
            FaujiBookLiteDTO faujiBookLiteDTO = (FaujiBookLiteDTO) expenseBookLiteDTO;
            ((FaujiBookLiteDTO) expenseBookLiteDTO).setOuName(cacheFactory
                    .getOuNameByCode(faujiBookLiteDTO.getOuCode()));
        });
        return booksByFilter;
    }

    @Override
    @Transactional
    public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
        return faujiBookService.getSummaryByFilter(expenseBookFilterDTO);
    }

    @Override
    @Transactional
    public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {
        faujiBookService.handleVendorSettingUpdateEvent(vendorSettingDTO);
    }

    @Override
    @Transactional
    public ExpenseBook getBookByCode(ExpenseType expenseType, String bookCode) {
        // expenseType is ignored; the lookup uses the book code alone.
        return faujiBookService.getBookByCode(bookCode);
    }

    @Override
    @Transactional
    public List<ExpenseBookCharge> getChargesByBook(ExpenseType expenseType, ExpenseBook expenseBook) {
        // A null book and a null charge list both yield an empty list; otherwise the charges go
        // through CommonUtils.filterNullCharges. A book that is not a FaujiBook throws
        // ClassCastException.
        return Optional.ofNullable(expenseBook)
                .map(book -> ((FaujiBook) book).getFaujiBookCharges())
                .map(CommonUtils::filterNullCharges)
                .orElse(Collections.emptyList());
    }

    @Override
    @Transactional
    public void prePersistAndSaveBook(ExpenseType expenseType, ExpenseBook expenseBook) {
        faujiBookService.prePersistAndSave(expenseBook);
    }

    @Override
    @Transactional
    public ExpenseBookCharge getNewCharge(ExpenseType expenseType, ExpenseBook expenseBook) {
        // Only the back-reference to the book is set; the charge does not appear in the book's
        // list until addChargeToBook is called with it.
        return FaujiBookCharge.builder()
                .faujiBook( (FaujiBook) expenseBook)
                .build();
    }

    /**
     * Both arguments must be the Fauji subtypes; the charge is appended to the book's existing
     * list, which this method does not create.
     */
    @Override
    @Transactional
    public void addChargeToBook(ExpenseType expenseType, ExpenseBook expenseBook, ExpenseBookCharge expenseBookCharge) {
        ((FaujiBook) expenseBook).getFaujiBookCharges().add((FaujiBookCharge) expenseBookCharge);
    }

    private BookDetailSummaryRowDTO buildSectionSummary(BookDetailSectionHeader header, String bookCode) {
        // Only the header and its display name are set here; populateSectionHeaderDetails then
        // writes the remaining fields into this same object.
        BookDetailSummaryRowDTO bookDetailSummaryRowDTO = BookDetailSummaryRowDTO.builder()
                .sectionName(header)
                .sectionDisplayName(header.getDisplayName())
                .build();
        faujiBookService.populateSectionHeaderDetails(header, bookCode, bookDetailSummaryRowDTO);
        return bookDetailSummaryRowDTO;
    }

    /**
     * Example: "X|P42|Y" gives "P42". The book code needs at least two '|' characters: with none
     * or only one, the end index is -1 and substring throws StringIndexOutOfBoundsException.
     */
    @Override
    public String getProvisionCodeFromBookCode(String bookCode) {
        // provision code is the segment between the first and second '|'
        return  bookCode.substring(
                bookCode.indexOf('|') + 1, bookCode.indexOf('|',
                        bookCode.indexOf('|') + 1));
    }


    @Override
    public List<ProvisionSummaryDTO> getBookProvisionAmount(Long startTimestamp,
                                                            Long endTimestamp, ExpenseType expenseType) {
        // expenseType is ignored and the status filter is always
        // Constants.PROVISION_ELIGIBLE_STATUS; the timestamps pass through unchanged.
        return faujiBookService.getProvisionAmount(startTimestamp, endTimestamp, Constants.PROVISION_ELIGIBLE_STATUS);
    }
}
