/*
 * Spring service that keeps fauji books, one per vendor, OU and day, together with their daily
 * charges, attendance, attendance sheet, billing address and status. Books are created in bulk for
 * one day from active billing terms, or over a date range when a contract changes; in the second
 * case existing books are moved onto the new term's OU mappings, their charges are recomputed and
 * change logs are kept. Attendance uploads feed createFaujiBookCharges or updateFaujiBookCharges.
 * The create and upload paths pass each book through prePersistStatusAndCharges, which re-derives
 * DATA_MISSING or READY_FOR_BILLING and accumulates charges, before status transitions go to the
 * approval service and the books are saved. The read methods build paged lists, status summaries,
 * section headers and charge breakdowns from the repositories and the DAO.
 */
package com.dortavik.expense.billing.service.fauji.impl;

import com.dortavik.compass.vendorcontractapi.dto.OuMappingDTO;
import com.dortavik.compass.vendorcontractapi.dto.fauji.FaujiContractDTO;
import com.dortavik.compass.vendorcontractapi.enums.fauji.FaujiChargeApplicability;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.dao.FaujiBookDao;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetExcelDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetUploadDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiAdditionalChargeDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookFixedChargeDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookLiteDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.dto.rent.BookAdjustmentChargeDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.fauji.Attendance;
import com.dortavik.expense.billing.entity.mysql.fauji.AttendanceSheet;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingAdditionalCharge;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingOuMapping;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingTerm;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBook;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBookCharge;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.fauji.FaujiBookChargeRepository;
import com.dortavik.expense.billing.repository.mysql.fauji.FaujiBookRepository;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseBookHelperService;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.fauji.FaujiBillingTermService;
import com.dortavik.expense.billing.service.fauji.FaujiBookService;
import com.dortavik.expense.billing.service.impl.StateCacheService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Charge amounts are derived with HALF_DOWN rounding to two decimals throughout, so a raw 0.125
 * becomes 0.12 while 0.126 becomes 0.13.
 */
@Service
public class FaujiBookServiceImpl implements FaujiBookService {

    private static final Logger log = LoggerFactory.getLogger(FaujiBookServiceImpl.class);

    /**
     * Charge type keys stored on each FaujiBookCharge for the three standard fixed charges;
     * additional charges use their enum name as the type, and adjustment charges use an
     * AdjustmentChargeReason name.
     */
    private static final String DAILY_LABOUR_COST = "DAILY_LABOUR_COST";

    private static final String DAILY_CARGO_HANDLING = "DAILY_CARGO_HANDLING";

    private static final String DAILY_LABOUR_COMMISSION = "DAILY_LABOUR_COMMISSION";

    @Autowired private FaujiBookRepository faujiBookRepository;

    @Autowired private AttendanceService attendanceService;

    @Autowired private ChangeLogService changeLogService;

    @Autowired private FaujiBookDao faujiBookDao;

    @Autowired private FaujiBookChargeRepository faujiBookChargeRepository;

    @Autowired private EntityApprovalService entityApprovalService;

    @Autowired private FaujiBillingTermService faujiBillingTermService;

    @Autowired private BillingAddressDetailService billingAddressDetailService;

    @Autowired private ICacheFactory cacheFactory;

    @Autowired private ExpenseBookHelperService expenseBookHelperService;

    @Autowired private VMSServiceClient vmsServiceClient;

    @Autowired private StateCacheService stateCacheService;

    @Autowired private ExpenseService expenseService;

    /**
     * Reconciles one vendor's books in the inclusive day range with a new contract and billing
     * term. Existing books whose OU left the contract or whose day is past the OU's service end
     * only get change logs. Those still covered are retagged and recharged, and OU and day pairs
     * with no book get new ones. Change logs with no components are dropped before saving, billing
     * addresses are set only on the new books, and new and existing books are saved together in
     * one transaction.
     */
    @Override
    @Transactional
    public void updateAndCreateBooks(Integer fromDateId, Integer toDateId,
            FaujiContractDTO faujiContractDTO, FaujiBillingTerm faujiBillingTerm) {
        String vendorCode = faujiContractDTO.getFaujiContractProfile().getVendorCode();
        // Books of the vendor in the range across all its OUs; the delete, retag and create steps
        // below all work on this one list.
        List<FaujiBook> existingFaujiBooks = faujiBookRepository
                .findByDateAndVendor(fromDateId, toDateId, vendorCode);
        existingFaujiBooks.forEach(existingFaujiBook -> {
            // A book of the vendor in the range that is already flagged for billing aborts the
            // whole call before anything is changed.
            if (Boolean.TRUE.equals(existingFaujiBook.getBillingFlag()))
                throw new ExpenseBillingException(
                        "Billing in progress for fauji books with vendor" + vendorCode);
        });
        // OU codes come from the contract's commercials, while the lookup map comes from the
        // billing term's OU mappings; the later steps call map.get with contract OU codes, so each
        // such code needs a mapping in the term.
        List<String> ouCodes = faujiContractDTO.getFaujiCommercials().stream()
                .map(OuMappingDTO::getOuCode)
                .collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two mappings share an OU code, so the
        // term may hold at most one mapping per OU.
        Map<String, FaujiBillingOuMapping> map = faujiBillingTerm.getFaujiBillingOuMappingList()
                .stream()
                .collect(Collectors
                        .toMap(FaujiBillingOuMapping::getOuCode, faujiBillingOuMapping -> faujiBillingOuMapping));

        // The delete and retag steps test complementary conditions (OU missing or day past service
        // end, versus OU present and day within it), so each existing book lands in exactly one of
        // them.
        List<ChangeLog> deleteBooksChangeLogs = createChangeLogsAndDeleteBooks(existingFaujiBooks,
                ouCodes, map);
        List<ChangeLog> retagBooksChangeLogs = createChangeLogsAndRetagBooks(existingFaujiBooks, ouCodes,
                faujiBillingTerm, map, vendorCode);
        // Passing the existing books lets createFaujiBooks skip every OU and day pair that already
        // has a book, whether that book was retagged or only logged for deletion.
        List<FaujiBook> createdFaujiBook = createFaujiBooks(fromDateId, toDateId, faujiBillingTerm,
                existingFaujiBooks, ouCodes, map, vendorCode);
        // Logs whose component list is empty are dropped, so a retag in which every recomputed
        // charge came out unchanged records nothing.
        retagBooksChangeLogs.addAll(deleteBooksChangeLogs);
        retagBooksChangeLogs = retagBooksChangeLogs.stream()
                .filter(retagBooksChangeLog -> CollectionUtils.isNotEmpty(retagBooksChangeLog.getChangeLogComponents()))
                .collect(Collectors.toList());
        changeLogService.saveAll(retagBooksChangeLogs);
        // Only the newly created books get billing addresses here; this call uses the billing
        // term's vendor code, while book codes use the contract profile's vendor code.
        createVendorBillingDetail(faujiBillingTerm.getVendorCode(), createdFaujiBook);
        // Existing books were changed in place by the retag step, so they are saved in the same
        // batch as the new ones.
        createdFaujiBook.addAll(existingFaujiBooks);
        faujiBookRepository.saveAll(createdFaujiBook);
    }

    /**
     * Creates the day's missing books from the active billing terms, read ten per page. For each
     * OU mapping whose service end day is on or after dateId, a book is made only if no active
     * book has the same code, so a rerun for the same day adds nothing. New books start as
     * DATA_MISSING with a zero total and no charges. Transitions are recorded and books saved
     * once, after all pages are read.
     */
    @Override
    @Transactional
    public void createBooks(Integer dateId) {
        int pageNumber = 0, pageSize = 10;
        List<FaujiBook> faujiBooks = new ArrayList<>();
        List<EntityAction> entityActions = new ArrayList<>();
        Page<FaujiBillingTerm> faujiBillingTermPage = faujiBillingTermService
                .getActiveBillingTerm(dateId, PageRequest.of(pageNumber, pageSize));
        // The next page is fetched at the end of each pass, and the loop ends once the page number
        // exceeds the reported total. With 25 terms (pages 0 to 2), pages 0, 1, 2 and the empty
        // page 3 are processed; then page 4 is fetched and 4 <= 3 fails.
        do {
            for (FaujiBillingTerm faujiBillingTerm : faujiBillingTermPage) {
                List<FaujiBook> vendorFaujiBooks = new ArrayList<>();
                faujiBillingTerm.getFaujiBillingOuMappingList()
                        .forEach(faujiBillingOuMapping -> {
                            // A mapping whose service ended before this day gets no book; the end
                            // date is turned into a day id so it can be compared with dateId.
                            if (DurationUtils.getDaysLocalEpoch(faujiBillingOuMapping.getServiceEndDate())
                                    >= dateId) {
                                String bookCode = getFaujiBookCode(
                                        faujiBillingOuMapping.getFaujiBillingTerm().getVendorCode(),
                                        faujiBillingOuMapping.getOuCode(),
                                        dateId);
                                // The code encodes type, OU, vendor and day, so this lookup is
                                // what stops a rerun from creating a second book for the same OU
                                // and day.
                                if (faujiBookRepository
                                        .findByCodeAndIsActiveIsTrue(bookCode) == null) {
                                    //insert new book
                                    FaujiBook faujiBook = new FaujiBook();
                                    faujiBook.setIsOrphan(false);
                                    faujiBook.setStatus(BookStatus.DATA_MISSING);
                                    faujiBook.setFaujiBillingOuMapping(faujiBillingOuMapping);
                                    faujiBook.setDateId(dateId);
                                    faujiBook.setCode(bookCode);
                                    faujiBook.setBillingFlag(false);
                                    faujiBook.setTotalCharges(BigDecimal.ZERO);
                                    // Attaches any attendance sheet, derives the status and
                                    // accumulates charges; an EntityAction comes back only when
                                    // the status moved away from DATA_MISSING.
                                    EntityAction entityAction = prePersistStatusAndCharges(faujiBook);
                                    if (entityAction != null) {
                                        entityActions.add(entityAction);
                                    }
                                    vendorFaujiBooks.add(faujiBook);
                                }

                            }

                        });
                // Vendor settings and site states are fetched once per term for all its new books,
                // and each book's status is re-derived after its address is set.
                createVendorBillingDetail(faujiBillingTerm.getVendorCode(), vendorFaujiBooks);
                log.info("Added fauji books for : {}", faujiBillingTerm.getVendorCode());
                faujiBooks.addAll(vendorFaujiBooks);
            }
            faujiBillingTermPage = faujiBillingTermService
                    .getActiveBillingTerm(dateId, PageRequest.of(++pageNumber, pageSize));
        } while (pageNumber <= faujiBillingTermPage.getTotalPages());
        // Transitions are recorded and books saved only after every page has been processed, all
        // inside the one transaction.
        entityApprovalService.recordTransitions(entityActions);
        faujiBookRepository.saveAll(faujiBooks);
    }

    /**
     * Pages are 1-based for callers and shifted to 0-based for the DAO, so page 2 with size 10
     * reaches the DAO as page index 1. When the count is zero the list query is skipped and an
     * empty page carrying the same count, page and size is returned.
     */
    @Transactional
    @Override
    public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
            ExpenseBookFilterDTO expenseBookFilterDTO,
            Integer page, Integer size) {
        Long count = faujiBookDao.getFaujiBookCountByFilter(expenseBookFilterDTO);
        if (count > 0L) {
            List<FaujiBookLiteDTO> expenseBookList = faujiBookDao
                    .getFaujiBookByFilter(expenseBookFilterDTO, page - 1, size);
            return new PaginatedResponse(expenseBookList, count, page, size);
        }
        return new PaginatedResponse(new ArrayList<>(), count, page, size);
    }

    /**
     * Returns one entry for each status that FAUJI summarises, filling absent statuses with a zero
     * count and a zero amount so every key is present. toMap throws if the DAO returns two rows
     * for one status, and rows for statuses outside the FAUJI summary set are left out.
     */
    @Transactional
    @Override
    public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
            ExpenseBookFilterDTO expenseBookFilterDTO) {
        List<ExpenseBookSummaryDTO> summaryDTOList = faujiBookDao.getBookSummaryByFilter(expenseBookFilterDTO);
        Map<BookStatus, ExpenseBookSummaryDTO> statusVsSummary = summaryDTOList
                .stream().collect(Collectors.toMap(ExpenseBookSummaryDTO::getStatus, dto -> dto));
        Map<BookStatus, ExpenseBookSummaryDTO> finalMap = new HashMap<>();
        for (BookStatus status : BookStatus.getSummaryStatusByExpenseType(ExpenseType.FAUJI)) {
            if (!statusVsSummary.containsKey(status)) {
                finalMap.put(status,
                        ExpenseBookSummaryDTO.builder().count(0L).status(status).amount(BigDecimal.ZERO).build());
            } else {
                finalMap.put(status, statusVsSummary.get(status));
            }
        }
        return finalMap;
    }

    /**
     * Stores the sheet through the attendance service, then links it to each book of the vendor,
     * OU and input type in the inclusive day range and re-derives that book's status. A book that
     * already had a sheet gets the new one, unlike checkAndUpdateAttendanceSheet, which only fills
     * an empty slot.
     */
    @Override
    @Transactional
    public void uploadAttendanceSheet(AttendanceSheetUploadDTO uploadDTO) {
        AttendanceSheet attendanceSheet = attendanceService.uploadAttendanceSheet(uploadDTO);
        List<FaujiBook> faujiBooks = faujiBookRepository.findByDateAndVendorAndOuCodeAndInputType(
                DurationUtils.getDaysLocalEpoch(uploadDTO.getFromDate()),
                DurationUtils.getDaysLocalEpoch(uploadDTO.getToDate()),
                uploadDTO.getVendorCode(), uploadDTO.getOuCode(), uploadDTO.getInputType()
        );
        List<EntityAction> entityActions = new ArrayList<>();
        faujiBooks.forEach(faujiBook -> {
                    faujiBook.setAttendanceSheet(attendanceSheet);
                    EntityAction entityAction = prePersistStatusAndCharges(faujiBook);
                    if (entityAction != null)
                        entityActions.add(entityAction);
                }
        );
        entityApprovalService.recordTransitions(entityActions);
        faujiBookRepository.saveAll(faujiBooks);
    }

    @Override
    public FaujiBook getByDateContractCodeAndOuCode(Integer dayId, String contractCode,
            String ouCode) {
        return faujiBookRepository.findByDateIdAndContractCodeAndOuCode(dayId, contractCode, ouCode);
    }

    /**
     * Saves the month's attendance, then applies each day's value to the matching books. A book
     * without attendance gets its charges built from scratch. A book whose attendance differs gets
     * its charges rescaled and a change log. An equal value leaves the charges alone. All fetched
     * books, changed or not, then pass through prePersistStatusAndCharges before saving.
     */
    @Override
    @Transactional
    public void uploadAttendance(AttendanceDTO attendanceDTO) {
        attendanceService.uploadAttendance(attendanceDTO);
        // The range runs from the first of the month to one month after the supplied instant, less
        // one day; a month value on 1 March gives 1 March to 31 March.
        DateTime month = new DateTime(attendanceDTO.getMonth());
        Long startingDate = month.withDayOfMonth(1).getMillis();
        Long endDate =
                month.plusMonths(1).minusDays(1).getMillis();
        List<FaujiBook> faujiBooks = faujiBookRepository.findByDateAndVendorAndOuCodeAndInputType(
                DurationUtils.getDaysLocalEpoch(startingDate),
                DurationUtils.getDaysLocalEpoch(endDate),
                attendanceDTO.getVendorCode(), attendanceDTO.getOuCode(), attendanceDTO.getInputType()
        );
        List<AttendanceSheetExcelDTO> monthlyAttendance = attendanceDTO.getMonthlyAttendance();
        // Maps day id to attendance; a later row for the same day replaces an earlier one, because
        // HashMap.put overwrites the value.
        Map<Integer, BigDecimal> attendanceMap = new HashMap<>();
        monthlyAttendance.forEach(attendanceSheetExcelDTO -> {
            BigDecimal decimal = attendanceMap
                    .put(DurationUtils.getDaysLocalEpoch(attendanceSheetExcelDTO.getDate()),
                            attendanceSheetExcelDTO.getAttendance());
        });
        List<ChangeLog> changeLogs = new ArrayList<>();
        faujiBooks.forEach(faujiBook -> {
            // A day missing from the map gives null. For a book with no attendance, that leads
            // createFaujiBookCharges to set no charges and a zero total. For a book that has
            // attendance, null differs from it, and updateFaujiBookCharges then returns null, so
            // no log is kept.
            if (faujiBook.getAttendance() == null) {
                createFaujiBookCharges(faujiBook,
                        attendanceMap.get(faujiBook.getDateId()));
            } else if (!faujiBook.getAttendance().equals(attendanceMap.get(faujiBook.getDateId()))) {
                ChangeLog changeLog = updateFaujiBookCharges(faujiBook,
                        attendanceMap.get(faujiBook.getDateId()));
                if (changeLog != null) {
                    changeLogs.add(changeLog);
                }
            }
        });
        changeLogService.saveAll(changeLogs);
        List<EntityAction> entityActions = new ArrayList<>();
        faujiBooks.forEach(faujiBook -> {
            EntityAction entityAction = prePersistStatusAndCharges(faujiBook);
            if (entityAction != null)
                entityActions.add(entityAction);
        });
        entityApprovalService.recordTransitions(entityActions);
        faujiBookRepository.saveAll(faujiBooks);
    }

    /**
     * Adjustment charges are the book's non-fixed charges; each one's type must be an
     * AdjustmentChargeReason name or the conversion throws.
     */
    @Override
    @Transactional
    public AdjustmentChargeListDTO getAdjustmentCharges(String bookCode) {
        AdjustmentChargeListDTO adjustmentChargeListDTO = new AdjustmentChargeListDTO();
        adjustmentChargeListDTO.setAdjustmentChargeDTOS(
                faujiBookChargeRepository.findByFaujiBookCodeAndIsFixedCharge(bookCode, false).stream()
                        .map(this::convertToAdjustmentChargeDTO).collect(Collectors.toList()));
        return adjustmentChargeListDTO;
    }

    /**
     * Fills one summary row of the book detail page. Invoice details are flagged missing when the
     * billing address has no vendor address code. Fauji charges show the charge sum for the flag
     * true, and are flagged missing without attendance or a sheet. Adjustment charges show the sum
     * for false, and change logs show the FAUJI log count. Any other header leaves the row
     * untouched. The invoice and Fauji branches dereference the looked-up book, so the code must
     * name an active book.
     */
    @Override
    @Transactional
    public void populateSectionHeaderDetails(BookDetailSectionHeader header,
            String bookCode,
            BookDetailSummaryRowDTO bookDetailSummaryRowDTO) {
        switch (header) {
            case INVOICE_DETAILS:
                bookDetailSummaryRowDTO.setIsDataMissing(StringUtils.isBlank(faujiBookRepository
                        .findByCodeAndIsActiveIsTrue(bookCode).getBillingAddressDetail().getVendorAddressCode()));
                break;
            case FAUJI_CHARGES:
                bookDetailSummaryRowDTO.setSectionValue(
                        CommonUtils.getAsStringOrEmptyString(faujiBookChargeRepository.getChargeSum(bookCode, true))
                );
                FaujiBook faujiBook = faujiBookRepository.findByCodeAndIsActiveIsTrue(bookCode);
                bookDetailSummaryRowDTO.setIsDataMissing(
                        faujiBook.getAttendance() == null || faujiBook.getAttendanceSheet() == null
                );
                break;
            case ADJUSTMENT_CHARGES:
                bookDetailSummaryRowDTO.setSectionValue(
                        CommonUtils.getAsStringOrEmptyString(faujiBookChargeRepository.getChargeSum(bookCode, false)));
                break;
            case CHANGE_LOGS:
                bookDetailSummaryRowDTO.setSectionValue(
                        CommonUtils.getAsStringOrEmptyString(changeLogService
                                .getChangeLogCount(bookCode, ExpenseType.FAUJI)));
                break;
        }
    }

    /**
     * Throws for an unknown or inactive code; otherwise converts the book's billing address and
     * stamps it with the book code and the vendor code of the book's current billing term.
     */
    @Override
    @Transactional
    public BillingAddressDetailDTO getFaujiBookBillingAddressDTO(String faujiBookCode) {
        FaujiBook faujiBook = faujiBookRepository.findByCodeAndIsActiveIsTrue(faujiBookCode);
        if (faujiBook == null)
            throw new ExpenseBillingException("Invalid fauji book code " + faujiBookCode);
        BillingAddressDetailDTO billingAddressDetailDTO = billingAddressDetailService
                .convert(faujiBook.getBillingAddressDetail());
        billingAddressDetailDTO.setBookCode(faujiBookCode);
        billingAddressDetailDTO
                .setVendorCode(faujiBook.getFaujiBillingOuMapping().getFaujiBillingTerm().getVendorCode());
        return billingAddressDetailDTO;
    }

    /**
     * The cargo handling rate and the commission percent come from the OU mapping, while the
     * commission amount and the cost per labour come from the book's own charges. Every other
     * charge, including the DAILY_CARGO_HANDLING amount and any adjustments, goes to otherCharges,
     * with its type used as both reason and type. Throws for an unknown or inactive code.
     */
    @Override
    @Transactional
    public FaujiBookFixedChargeDTO getFixedCharges(String faujiBookCode) {
        FaujiBook faujiBook = faujiBookRepository.findByCodeAndIsActiveIsTrue(faujiBookCode);
        if (faujiBook == null)
            throw new ExpenseBillingException("Invalid code");
        FaujiBillingOuMapping faujiBillingOuMapping = faujiBook.getFaujiBillingOuMapping();
        FaujiBookFixedChargeDTO faujiBookFixedChargeDTO = FaujiBookFixedChargeDTO.builder()
                .cargoHandlingCharges(faujiBillingOuMapping.getCargoCharges())
                .commissionPercent(faujiBillingOuMapping.getCommissionPercent())
                .otherCharges(new ArrayList<>())
                .build();
        List<FaujiBookCharge> faujiBookCharges = faujiBook.getFaujiBookCharges();
        faujiBookCharges.forEach(faujiBookCharge -> {
            if (DAILY_LABOUR_COMMISSION.equals(faujiBookCharge.getChargeType()))
                faujiBookFixedChargeDTO.setCommission(faujiBookCharge.getChargeAmount());
            else if (DAILY_LABOUR_COST.equals(faujiBookCharge.getChargeType())) {
                faujiBookFixedChargeDTO.setCostPerLabour(faujiBookCharge.getChargeAmount());
            } else {
                faujiBookFixedChargeDTO.getOtherCharges().add(FaujiAdditionalChargeDTO.builder()
                        .chargeAmount(faujiBookCharge.getChargeAmount().toPlainString())
                        .chargeReason(faujiBookCharge.getChargeType())
                        .chargeType(faujiBookCharge.getChargeType())
                        .build());
            }
        });
        return faujiBookFixedChargeDTO;
    }

    /**
     * Re-resolves the billing address of the vendor's unbilled books after its settings change.
     * Site codes map to states through the VMS service, and states map to addresses built from the
     * new settings. A book is updated only when the address hash differs, so an unchanged setting
     * saves nothing. Each book must already have an address, and its site's state must have an
     * entry in the map, because both hashes are read directly. Status is not re-derived here.
     */
    @Override
    @Transactional
    public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {
        // Only books in the statuses CommonUtils.unbilledStatus returns are considered.
        List<FaujiBook> faujiBooks = faujiBookRepository
                .findByVendorCodeAndStatusIn(vendorSettingDTO.getVendorCode(), CommonUtils.unbilledStatus());
        List<FaujiBook> updatedFaujiBooks = new ArrayList<>();
        // Site codes are collected into a set so each site is looked up once, however many books
        // share it.
        Set<String> siteCodes = faujiBooks.stream()
                .map(faujiBook -> faujiBook.getFaujiBillingOuMapping().getSiteCode())
                .collect(Collectors.toSet());
        Map<String, String> siteCodeVsState = getStatesFromSiteCode(new ArrayList<>(siteCodes));
        Map<String, BillingAddressDetail> stateVsBillingAddressDetailMap = billingAddressDetailService
                .getServiceStateCodeVSBillingAddressByVendorSettingDTO(
                        vendorSettingDTO, new HashSet<>(siteCodeVsState.values()));
        faujiBooks.forEach(faujiBook -> {
            BillingAddressDetail billingAddressDetail = stateVsBillingAddressDetailMap
                    .get(siteCodeVsState.get(faujiBook.getFaujiBillingOuMapping().getSiteCode()));
            if (!faujiBook.getBillingAddressDetail().getHashString()
                    .equals(billingAddressDetail.getHashString())) {
                faujiBook.setBillingAddressDetail(billingAddressDetail);
                updatedFaujiBooks.add(faujiBook);
            }
        });
        faujiBookRepository.saveAll(updatedFaujiBooks);
    }

    /**
     * Records one transition per book, from its current status to toStatus, with the given
     * remarks; the books' status fields are neither changed nor saved here.
     */
    @Override
    public void recordStatusTransition(List<FaujiBook> faujiBooks, BookStatus toStatus, String remarks) {
        List<EntityAction> entityActions = new ArrayList<>();
        faujiBooks.forEach(faujiBook -> {
            entityActions.add(EntityAction.builder()
                    .entityType(EntityType.FAUJI_BOOK)
                    .entityCode(faujiBook.getCode())
                    .toStateCode(toStatus.name())
                    .fromStateCode(faujiBook.getStatus().name())
                    .remarks(remarks)
                    .build());
        });
        entityApprovalService.recordTransitions(entityActions);
    }

    /**
     * Loads the books for the given codes through the filter DAO, with null page and size, and
     * turns them into manpower invoicing components.
     */
    @Override
    public List<InvoicingComponentDTO> readFaujiComponents(List<String> codes) {
        List<FaujiBookLiteDTO> faujiBooks = faujiBookDao
                .getFaujiBookByFilter(CommonUtils.createFilterForInvoicingComponents(codes), null, null);
        return expenseBookHelperService.getManpowerComponents(faujiBooks);
    }

    @Override
    public FaujiBook getBookByCode(String code) {
        return faujiBookRepository.findByCodeAndIsActiveIsTrue(code);
    }

    /**
     * Shared step run on a book before saving. Status is re-derived only when it is null,
     * DATA_MISSING or READY_FOR_BILLING, so books further along keep their status, while charges
     * are accumulated in every case. Returns a transition from the old to the new status, with a
     * null from-state when the book had none, or null when the status is unchanged. Recording the
     * transition is left to the caller.
     */
    private EntityAction prePersistStatusAndCharges(FaujiBook faujiBook) {
        BookStatus oldStatus = faujiBook.getStatus();
        if (faujiBook.getStatus() == null || Arrays.asList(BookStatus.DATA_MISSING, BookStatus.READY_FOR_BILLING)
                .contains(faujiBook.getStatus())) {
            checkAndUpdateDataMissingAndUpdateAttendanceSheet(faujiBook);
        }
        BookStatus newStatus = faujiBook.getStatus();
        expenseService.accumulateCharge(ExpenseType.FAUJI, faujiBook);
        if (oldStatus != newStatus) {
            return EntityAction.builder()
                    .entityType(EntityType.FAUJI_BOOK)
                    .entityCode(faujiBook.getCode())
                    .toStateCode(newStatus.name())
                    .fromStateCode(oldStatus != null ? oldStatus.name() : null)
                    .build();

        }
        return null;
    }

    /**
     * The cast is unchecked, so the book passed in must be a FaujiBook; any transition is recorded
     * at once and the single book is saved.
     */
    @Override
    public void prePersistAndSave(ExpenseBook expenseBook) {
        FaujiBook faujiBook = (FaujiBook) expenseBook;
        EntityAction entityAction = prePersistStatusAndCharges(faujiBook);
        if (entityAction != null)
            entityApprovalService.recordTransition(entityAction);
        faujiBookRepository.save(faujiBook);
    }

    @Override
    public List<ProvisionSummaryDTO> getProvisionAmount(Long fromDayId, Long toDayId, Set<BookStatus> statuses) {
        return faujiBookDao.getProvisionSummaryDTO(fromDayId, toDayId, new ArrayList<>(statuses));
    }

    /**
     * Builds a fresh set of fixed charges for a book from its OU mapping and the day's attendance,
     * replacing the book's charge list. Labour and cargo are rate × attendance / factor.
     * Commission is a percent of their sum. Each additional charge is per labour or flat, plus its
     * own commission. With null attendance no charges or attendance are set. The attendance sheet
     * is attached at the end in both cases.
     */
    @Override
    public FaujiBook createFaujiBookCharges(FaujiBook faujiBook,
            BigDecimal attendance) {
        List<FaujiBookCharge> faujiBookCharges = new ArrayList<>();
        if (attendance != null) {
            FaujiBillingOuMapping faujiBillingOuMapping = faujiBook.getFaujiBillingOuMapping();
            // The factor is a divisor from CommonUtils, based on the book's day and the mapping's
            // charge basis; every derived amount below is divided by it.
            BigDecimal factor = CommonUtils.getFactorBasisDateAndCharge(
                    faujiBook.getDateId(), faujiBook.getFaujiBillingOuMapping().getChargeBasis());
            // For example, a cost per labour of 600, attendance 5 and factor 30 give 3000 / 30 =
            // 100.00.
            BigDecimal labourCost = faujiBillingOuMapping.getCostPerLabour()
                    .multiply(attendance).divide(factor, 2, RoundingMode.HALF_DOWN);
            FaujiBookCharge dailyLabourCost = new FaujiBookCharge();
            dailyLabourCost.setFaujiBook(faujiBook);
            dailyLabourCost.setChargeType(DAILY_LABOUR_COST);
            dailyLabourCost.setChargeAmount(labourCost);
            dailyLabourCost.setIsFixedCharge(true);
            dailyLabourCost.setRemarks(null);
            faujiBookCharges.add(dailyLabourCost);
            BigDecimal cargoHandlingCharges = faujiBillingOuMapping.getCargoCharges()
                    .multiply(attendance)
                    .divide(factor, 2, RoundingMode.HALF_DOWN);
            FaujiBookCharge cargoCost = new FaujiBookCharge();
            cargoCost.setFaujiBook(faujiBook);
            cargoCost.setChargeType(DAILY_CARGO_HANDLING);
            cargoCost.setChargeAmount(cargoHandlingCharges);
            cargoCost.setIsFixedCharge(true);
            cargoCost.setRemarks(null);
            faujiBookCharges.add(cargoCost);
            // Commission is skipped when no percent is set; with labour 100.00, cargo 20.00 and
            // percent 5 it is 5 × 120.00 / 100 = 6.00.
            if (faujiBillingOuMapping.getCommissionPercent() != null) {
                BigDecimal commission = faujiBillingOuMapping.getCommissionPercent()
                        .multiply(labourCost.add(cargoHandlingCharges))
                        .divide(new BigDecimal(100), 2, RoundingMode.HALF_DOWN);
                FaujiBookCharge dailyLabourCommission = new FaujiBookCharge();
                dailyLabourCommission.setFaujiBook(faujiBook);
                dailyLabourCommission.setChargeType(DAILY_LABOUR_COMMISSION);
                dailyLabourCommission.setChargeAmount(commission);
                dailyLabourCommission.setIsFixedCharge(true);
                dailyLabourCommission.setRemarks(null);
                faujiBookCharges.add(dailyLabourCommission);
            }
            faujiBillingOuMapping.getFaujiBillingAdditionalCharges()
                    .forEach(faujiBillingAdditionalCharge -> {
                        FaujiBookCharge faujiBookCharge = new FaujiBookCharge();
                        BigDecimal charges;
                        // Per-labour charges scale with attendance, while others are a flat amount
                        // divided by the factor; a flat 300 with factor 30 gives 10.00 whatever
                        // the attendance.
                        if (FaujiChargeApplicability.PER_LABOUR
                                .equals(faujiBillingAdditionalCharge.getFaujiChargeApplicability())) {
                            charges = faujiBillingAdditionalCharge.getChargeAmount()
                                    .multiply(attendance)
                                    .divide(factor, 2, RoundingMode.HALF_DOWN);
                        } else {
                            charges = faujiBillingAdditionalCharge.getChargeAmount()
                                    .divide(factor, 2, RoundingMode.HALF_DOWN);
                        }
                        // The charge is divided by 100 and rounded before the percent is applied,
                        // so 12.34 at 10 percent gives 0.12 × 10 = 1.20 rather than 1.234; the
                        // stored amount is the base plus this commission.
                        BigDecimal additionalCommission = faujiBillingAdditionalCharge
                                .getCommissionPercent()
                                .multiply(charges.divide(new BigDecimal(100), 2, RoundingMode.HALF_DOWN));
                        faujiBookCharge.setChargeAmount(charges.add(additionalCommission));
                        faujiBookCharge.setChargeType(faujiBillingAdditionalCharge.getChargeType().name());
                        faujiBookCharge.setIsFixedCharge(true);
                        faujiBookCharge.setFaujiBook(faujiBook);
                        faujiBookCharge.setRemarks(null);
                        faujiBookCharges.add(faujiBookCharge);
                    });
            faujiBook.setFaujiBookCharges(faujiBookCharges);
            faujiBook.setAttendance(attendance);
        }
        // Summed over the list built in this call; when attendance is null that list is empty and
        // the total becomes zero.
        faujiBook.setTotalCharges(
                faujiBookCharges.stream().map(ExpenseBookCharge::getChargeAmount)
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
        return checkAndUpdateAttendanceSheet(faujiBook,
                faujiBook.getFaujiBillingOuMapping().getFaujiBillingTerm().getVendorCode());
    }

    /**
     * Rescales a book's existing charges when a new attendance replaces a non-null old one, and
     * returns the change log, or null when the new attendance is null. Labour cost, labour
     * commission and per-labour additional charges are multiplied by new over old attendance. An
     * automated adjustment is zeroed. Charges matching none of these branches keep their amount.
     * Each touched charge adds a component holding its change, and the log amount is the sum of
     * these changes.
     */
    private ChangeLog updateFaujiBookCharges(FaujiBook faujiBook, BigDecimal attendance) {
        if (attendance != null) {
            List<FaujiBookCharge> faujiBookCharges = faujiBook.getFaujiBookCharges();
            BigDecimal originalAttendance = faujiBook.getAttendance();
            FaujiBillingOuMapping faujiBillingOuMapping = faujiBook.getFaujiBillingOuMapping();
            Map<String, FaujiChargeApplicability> map =
                    faujiBillingOuMapping.getFaujiBillingAdditionalCharges().stream()
                            .collect(Collectors.toMap(
                                    faujiBillingAdditionalCharge -> faujiBillingAdditionalCharge.getChargeType()
                                            .name(), FaujiBillingAdditionalCharge::getFaujiChargeApplicability));
            ChangeLogDetail changeLogDetail = ChangeLogDetail.builder()
                    .fieldName("Attendance")
                    .fieldNewValue(attendance.toString())
                    .fieldOldValue(faujiBook.getAttendance().toString())
                    .build();
            List<ChangeLogComponent> components = new ArrayList<>();
            faujiBookCharges.forEach(faujiBookCharge -> {
                if (DAILY_LABOUR_COST.equals(faujiBookCharge.getChargeType())) {
                    // Scaling is proportional to the stored amount rather than recomputed from
                    // rates: 100.00 at attendance 4 becomes 100.00 × 5 / 4 = 125.00 at attendance
                    // 5.
                    BigDecimal newCharge = faujiBookCharge.getChargeAmount()
                            .multiply(attendance)
                            .divide(originalAttendance, 2, RoundingMode.HALF_DOWN);
                    ChangeLogComponent changeLogComponent = ChangeLogComponent.builder()
                            .isFixedCharge(true)
                            .changeAmount(newCharge.subtract(faujiBookCharge.getChargeAmount()))
                            .chargeType(faujiBookCharge.getChargeType())
                            .build();
                    faujiBookCharge.setChargeAmount(newCharge);
                    components.add(changeLogComponent);
                } else if (DAILY_LABOUR_COMMISSION.equals(faujiBookCharge.getChargeType())) {
                    BigDecimal newCharge = faujiBookCharge.getChargeAmount()
                            .multiply(attendance)
                            .divide(originalAttendance, 2, RoundingMode.HALF_DOWN);
                    ChangeLogComponent changeLogComponent = ChangeLogComponent.builder()
                            .isFixedCharge(true)
                            .changeAmount(newCharge.subtract(faujiBookCharge.getChargeAmount()))
                            .chargeType(faujiBookCharge.getChargeType())
                            .build();
                    faujiBookCharge.setChargeAmount(newCharge);
                    components.add(changeLogComponent);
                } else if (faujiBookCharge.getChargeType()
                        .equals(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name())) {
                    ChangeLogComponent changeLogComponent = ChangeLogComponent.builder()
                            .isFixedCharge(false)
                            .changeAmount(faujiBookCharge.getChargeAmount().negate())
                            .chargeType(faujiBookCharge.getChargeType())
                            .build();
                    faujiBookCharge.setChargeAmount(BigDecimal.ZERO);
                    components.add(changeLogComponent);
                } else if (map.containsKey(faujiBookCharge.getChargeType())) {
                    // Additional charges whose applicability is not PER_LABOUR are flat, so they
                    // keep their amount and add no component.
                    if (map.get(faujiBookCharge.getChargeType())
                            .equals(FaujiChargeApplicability.PER_LABOUR)) {
                        BigDecimal newCharge = faujiBookCharge.getChargeAmount()
                                .multiply(attendance)
                                .divide(originalAttendance, 2, RoundingMode.HALF_DOWN);
                        ChangeLogComponent changeLogComponent = ChangeLogComponent.builder()
                                .isFixedCharge(true)
                                .changeAmount(newCharge.subtract(faujiBookCharge.getChargeAmount()))
                                .chargeType(faujiBookCharge.getChargeType())
                                .build();
                        faujiBookCharge.setChargeAmount(newCharge);
                        components.add(changeLogComponent);
                    }
                }
            });
            // The total is summed only after every charge has been rescaled, so it matches the
            // stored amounts.
            faujiBook.setAttendance(attendance);
            faujiBook.setTotalCharges(faujiBookCharges.stream()
                    .map(ExpenseBookCharge::getChargeAmount)
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
            // Fills the sheet only if the book has none yet; the book is changed in place, so the
            // return value is not needed.
            checkAndUpdateAttendanceSheet(faujiBook,
                    faujiBook.getFaujiBillingOuMapping().getFaujiBillingTerm().getVendorCode());
            return ChangeLog.builder()
                    .changeAmount(components.stream().map(ChangeLogComponent::getChangeAmount)
                            .reduce(BigDecimal.ZERO, BigDecimal::add))
                    .changeLogComponents(components)
                    .changeLogDetails(Collections.singletonList(changeLogDetail))
                    .bookStatus(faujiBook.getStatus())
                    .expenseType(ExpenseType.FAUJI)
                    .bookCode(faujiBook.getCode())
                    .build();
        }
        return null;
    }


    /**
     * Builds a change log for each existing book whose OU is no longer in the contract or whose
     * day is past its OU's service end. It passes a new list holding the book's charges, or an
     * empty list when there are none, and the old term's contract code. Books outside these
     * conditions get no log.
     */
    private List<ChangeLog> createChangeLogsAndDeleteBooks(List<FaujiBook> faujiBookList,
            List<String> ouCodes, Map<String, FaujiBillingOuMapping> map) {
        List<ChangeLog> deleteChangeLogs = new ArrayList<>();
        faujiBookList.forEach(faujiBook -> {
            // The OU check comes first, so map.get is reached only for OU codes present in the
            // contract.
            if (!ouCodes.contains(faujiBook.getFaujiBillingOuMapping().getOuCode())
                    || faujiBook.getDateId() > DurationUtils
                    .getDaysLocalEpoch(map.get(faujiBook.getFaujiBillingOuMapping().getOuCode())
                            .getServiceEndDate())
            ) {
                if (CollectionUtils.isEmpty(faujiBook.getFaujiBookCharges())) {
                    deleteChangeLogs.add(CommonUtils.getChangeLogForBook(ExpenseType.FAUJI, faujiBook,
                            new ArrayList<>(),
                            faujiBook.getFaujiBillingOuMapping().getFaujiBillingTerm().getContractCode()));
                } else {
                    deleteChangeLogs.add(CommonUtils.getChangeLogForBook(ExpenseType.FAUJI, faujiBook,
                            new ArrayList<>(faujiBook.getFaujiBookCharges()),
                            faujiBook.getFaujiBillingOuMapping().getFaujiBillingTerm().getContractCode()));
                }
            }
        });
        return deleteChangeLogs;
    }


    /**
     * For each existing book whose OU is still in the contract and whose day is within the service
     * end, moves the book onto the new term's OU mapping. When the old or the freshly read
     * attendance is present, every existing charge is recomputed from the new mapping and missing
     * standard and additional types are added. A change log is built with the non-zero components,
     * an old-to-new contract code pair and the change in total. Books with no attendance on either
     * side are retagged without a log.
     */
    private List<ChangeLog> createChangeLogsAndRetagBooks(List<FaujiBook> faujiBookList,
            List<String> ouCodes,
            FaujiBillingTerm faujiBillingTerm,
            Map<String, FaujiBillingOuMapping> map, String vendorCode) {
        List<ChangeLog> changeLogs = new ArrayList<>();
        faujiBookList.forEach(faujiBook -> {
            String ouCode = faujiBook.getFaujiBillingOuMapping().getOuCode();
            if (ouCodes.contains(ouCode) && faujiBook.getDateId() <= DurationUtils
                    .getDaysLocalEpoch(map.get(ouCode).getServiceEndDate())) {
                // The old attendance is read before it is overwritten below; the new one comes
                // from the attendance service for the book's vendor, OU, day and the new mapping's
                // input type.
                BigDecimal attendance = faujiBook.getAttendance();
                BigDecimal newAttendance = attendanceService
                        .getAttendance(vendorCode, ouCode,
                                faujiBook.getDateId(), ExpenseType.FAUJI,
                                map.get(ouCode).getInputType(), null);
                if (attendance != null || newAttendance != null) {
                    Map<String, FaujiBillingAdditionalCharge> additionalChargeMap =
                            map.get(ouCode).getFaujiBillingAdditionalCharges().stream()
                                    .collect(Collectors.toMap(
                                            faujiBillingAdditionalCharge -> faujiBillingAdditionalCharge
                                                    .getChargeType().name(),
                                            faujiBillingAdditionalCharge -> faujiBillingAdditionalCharge
                                    ));
                    List<FaujiBookCharge> faujiBookCharges = faujiBook.getFaujiBookCharges();
                    List<ChangeLogComponent> changeLogComponents = new ArrayList<>();
                    // The old contract code has to be read here, before the book is moved onto the
                    // new mapping further down.
                    ChangeLogDetail deleteChangeLogDetail = ChangeLogDetail.builder()
                            .fieldOldValue(faujiBook.getFaujiBillingOuMapping()
                                    .getFaujiBillingTerm().getContractCode())
                            .fieldName("Contract code")
                            .fieldNewValue("deleted")
                            .build();
                    ChangeLogDetail createChangeLogDetail = ChangeLogDetail.builder()
                            .fieldOldValue("deleted")
                            .fieldName("Contract code")
                            .fieldNewValue(faujiBillingTerm.getContractCode())
                            .build();
                    ChangeLog changeLog = ChangeLog.builder()
                            .bookCode(faujiBook.getCode())
                            .bookStatus(faujiBook.getStatus())
                            .expenseType(ExpenseType.FAUJI)
                            .build();
                    // Types present before any charge is added, so the loop further down creates
                    // only the types that were missing.
                    List<String> existingFaujiCharges = faujiBookCharges.stream()
                            .map(ExpenseBookCharge::getChargeType).collect(Collectors.toList());
                    faujiBookCharges.forEach(faujiBookCharge -> {
                        // Existing charges are recomputed with a null new attendance treated as
                        // zero, so labour, cargo, commission and per-labour charges drop to zero,
                        // while flat additional charges keep their divided amount.
                        ChangeLogComponent changeLogComponent = getChangeLogComponentAndUpdateFaujiCharge(
                                faujiBookCharge,
                                map.get(ouCode), changeLog, additionalChargeMap, Optional
                                        .ofNullable(newAttendance).orElse(BigDecimal.ZERO),
                                faujiBillingTerm);
                        if (changeLogComponent != null) {
                            changeLogComponents.add(changeLogComponent);
                        }
                    });
                    // Every additional charge type of the new mapping, plus the three standard
                    // types; a missing one is added at zero and then priced, so its component
                    // equals its full new amount.
                    Set<String> newFaujiChargeKeySet = new HashSet<>(additionalChargeMap.keySet());
                    newFaujiChargeKeySet.add(DAILY_CARGO_HANDLING);
                    newFaujiChargeKeySet.add(DAILY_LABOUR_COST);
                    newFaujiChargeKeySet.add(DAILY_LABOUR_COMMISSION);
                    newFaujiChargeKeySet.forEach(key -> {
                        if (!existingFaujiCharges.contains(key)) {
                            ChangeLogComponent changeLogComponent = getChangeLogComponentAndCreateFaujiCharge(key,
                                    faujiBook, map.get(ouCode), changeLog, additionalChargeMap,
                                    Optional.ofNullable(newAttendance).orElse(null),
                                    faujiBillingTerm);
                            if (changeLogComponent != null) {
                                changeLogComponents.add(changeLogComponent);
                            }
                        }
                    });
                    // The total counts every charge on the book after recomputation, including
                    // adjustments left untouched; with an old total of 150.00 and a new one of
                    // 180.00 the log shows 30.00.
                    BigDecimal totalCharge = faujiBookCharges.stream()
                            .map(ExpenseBookCharge::getChargeAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Zero-change components are removed, so a log can end up empty, and
                    // updateAndCreateBooks then drops it.
                    changeLog.setChangeLogComponents(changeLogComponents.stream()
                            .filter(changeLogComponent -> changeLogComponent.getChangeAmount()
                                    .compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList()));
                    changeLog.setChangeLogDetails(Arrays.asList(deleteChangeLogDetail, createChangeLogDetail));
                    // Must run before setTotalCharges below, which replaces the old total
                    // subtracted here.
                    changeLog.setChangeAmount(totalCharge.subtract(faujiBook.getTotalCharges()));
                    changeLogs.add(changeLog);
                    faujiBook.setTotalCharges(totalCharge);
                }
                // Every covered book is retagged, with or without a log, and the new attendance
                // replaces the old one even when null; the status is then re-derived against the
                // new mapping.
                faujiBook.setFaujiBillingOuMapping(map.get(ouCode));
                faujiBook.setIsOrphan(false);
                faujiBook.setAttendance(newAttendance);
                prePersistStatusAndCharges(faujiBook);
            }
        });
        return changeLogs;
    }

    /**
     * Recomputes an existing charge for the day of the book it belongs to.
     */
    private ChangeLogComponent getChangeLogComponentAndUpdateFaujiCharge(FaujiBookCharge faujiBookCharge,
            FaujiBillingOuMapping faujiBillingOuMapping,
            ChangeLog changeLog, Map<String, FaujiBillingAdditionalCharge> additionalChargeMap,
            BigDecimal attendance, FaujiBillingTerm faujiBillingTerm) {
        return getChangeLogComponent(faujiBookCharge, faujiBillingOuMapping, changeLog, additionalChargeMap,
                attendance, faujiBillingTerm, faujiBookCharge.getFaujiBook().getDateId());
    }

    /**
     * Adds a zero-amount fixed charge of the given type to the book's charge list before pricing
     * it, so the returned component carries the full new amount.
     */
    private ChangeLogComponent getChangeLogComponentAndCreateFaujiCharge(String chargeType, FaujiBook faujiBook,
            FaujiBillingOuMapping faujiBillingOuMapping,
            ChangeLog changeLog, Map<String, FaujiBillingAdditionalCharge> additionalChargeMap,
            BigDecimal attendance, FaujiBillingTerm faujiBillingTerm) {
        FaujiBookCharge faujiBookCharge = new FaujiBookCharge();
        faujiBookCharge.setIsFixedCharge(true);
        faujiBookCharge.setChargeType(chargeType);
        faujiBookCharge.setFaujiBook(faujiBook);
        faujiBookCharge.setChargeAmount(BigDecimal.ZERO);
        faujiBook.getFaujiBookCharges().add(faujiBookCharge);
        return getChangeLogComponent(faujiBookCharge, faujiBillingOuMapping, changeLog, additionalChargeMap,
                attendance, faujiBillingTerm, faujiBook.getDateId());
    }

    /**
     * Prices one charge from the OU mapping and the attendance, stores the new amount on the
     * charge, and returns a component holding new minus old, linked to the log. Standard types use
     * rate × attendance / factor, and commission uses a percent of recomputed labour plus cargo.
     * Additional types follow the same per-labour or flat rule as createFaujiBookCharges. An
     * unknown type that is fixed or an automated adjustment is zeroed; any other non-fixed charge
     * is left as it is and null is returned.
     */
    private ChangeLogComponent getChangeLogComponent(FaujiBookCharge faujiBookCharge,
            FaujiBillingOuMapping faujiBillingOuMapping,
            ChangeLog changeLog, Map<String, FaujiBillingAdditionalCharge> additionalChargeMap,
            BigDecimal attendance, FaujiBillingTerm faujiBillingTerm, int dateId) {
        BigDecimal factor = CommonUtils
                .getFactorBasisDateAndCharge(dateId, faujiBillingOuMapping.getChargeBasis());
        if (DAILY_LABOUR_COST.equals(faujiBookCharge.getChargeType())) {
            BigDecimal labourCost = faujiBillingOuMapping.getCostPerLabour().multiply(attendance)
                    .divide(factor, 2, RoundingMode.HALF_DOWN);
            ChangeLogComponent changeLogComponent =
                    ChangeLogComponent.builder()
                            .chargeType(faujiBookCharge.getChargeType())
                            .changeAmount(labourCost.subtract(faujiBookCharge.getChargeAmount()))
                            .isFixedCharge(true)
                            .changeLog(changeLog)
                            .build();
            faujiBookCharge.setChargeAmount(labourCost);
            return changeLogComponent;
        } else if (DAILY_CARGO_HANDLING.equals(faujiBookCharge.getChargeType())) {
            BigDecimal cargoCost = faujiBillingOuMapping.getCargoCharges().multiply(attendance)
                    .divide(factor, 2, RoundingMode.HALF_DOWN);
            ChangeLogComponent changeLogComponent =
                    ChangeLogComponent.builder()
                            .chargeType(faujiBookCharge.getChargeType())
                            .changeAmount(cargoCost.subtract(faujiBookCharge.getChargeAmount()))
                            .isFixedCharge(true)
                            .changeLog(changeLog)
                            .build();
            faujiBookCharge.setChargeAmount(cargoCost);
            return changeLogComponent;
        } else if (DAILY_LABOUR_COMMISSION.equals(faujiBookCharge.getChargeType())) {
            // Labour and cargo are recomputed here rather than read from the sibling charges, so
            // the commission does not depend on the order in which the charges are visited.
            BigDecimal labourCost = faujiBillingOuMapping.getCostPerLabour().multiply(attendance)
                    .divide(factor, 2, RoundingMode.HALF_DOWN);
            BigDecimal cargoCost = faujiBillingOuMapping.getCargoCharges().multiply(attendance)
                    .divide(factor, 2, RoundingMode.HALF_DOWN);
            BigDecimal commission = faujiBillingOuMapping.getCommissionPercent()
                    .multiply(labourCost.add(cargoCost))
                    .divide(new BigDecimal(100), 2, RoundingMode.HALF_DOWN);
            ChangeLogComponent changeLogComponent =
                    ChangeLogComponent.builder()
                            .chargeType(faujiBookCharge.getChargeType())
                            .changeAmount(commission.subtract(faujiBookCharge.getChargeAmount()))
                            .isFixedCharge(true)
                            .changeLog(changeLog)
                            .build();
            faujiBookCharge.setChargeAmount(commission);
            return changeLogComponent;
        } else {
            FaujiBillingAdditionalCharge faujiBillingAdditionalCharge = additionalChargeMap
                    .get(faujiBookCharge.getChargeType());
            if (faujiBillingAdditionalCharge != null) {
                BigDecimal charges;
                if (FaujiChargeApplicability.PER_LABOUR
                        .equals(faujiBillingAdditionalCharge.getFaujiChargeApplicability())) {
                    charges = faujiBillingAdditionalCharge.getChargeAmount().multiply(attendance)
                            .divide(factor, 2, RoundingMode.HALF_DOWN);
                } else {
                    charges = faujiBillingAdditionalCharge.getChargeAmount()
                            .divide(factor, 2, RoundingMode.HALF_DOWN);
                }
                BigDecimal commission = faujiBillingAdditionalCharge.getCommissionPercent()
                        .multiply(charges.divide(new BigDecimal(100), 2, RoundingMode.HALF_DOWN));
                BigDecimal newCharge = charges.add(commission);
                ChangeLogComponent changeLogComponent =
                        ChangeLogComponent.builder()
                                .chargeType(faujiBookCharge.getChargeType())
                                .changeAmount(newCharge.subtract(faujiBookCharge.getChargeAmount()))
                                .isFixedCharge(faujiBookCharge.getIsFixedCharge())
                                .changeLog(changeLog)
                                .build();
                faujiBookCharge.setChargeAmount(newCharge);
                return changeLogComponent;
            } else if (faujiBookCharge.getIsFixedCharge() || faujiBookCharge
                    .getChargeType().equals(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name())) {
                ChangeLogComponent changeLogComponent =
                        ChangeLogComponent.builder()
                                .chargeType(faujiBookCharge.getChargeType())
                                .changeAmount(faujiBookCharge.getChargeAmount().negate())
                                .isFixedCharge(faujiBookCharge.getIsFixedCharge())
                                .changeLog(changeLog)
                                .build();
                faujiBookCharge.setChargeAmount(BigDecimal.ZERO);
                return changeLogComponent;
            }
        }
        return null;
    }


    /**
     * Creates books for each day from fromDateId to toDateId inclusive and each contract OU. Days
     * past the OU's service end are skipped, and so are pairs that already have an existing book.
     * Each new book is priced from that day's attendance and passed through the status step.
     * Transitions are recorded in one batch at the end, and the books are returned unsaved.
     */
    private List<FaujiBook> createFaujiBooks(Integer fromDateId,
            Integer toDateId,
            FaujiBillingTerm faujiBillingTerm,
            List<FaujiBook> existingFaujiBooks,
            List<String> ouCodes,
            Map<String, FaujiBillingOuMapping> map,
            String vendorCode) {
        List<FaujiBook> faujiBookList = new ArrayList<>();
        List<EntityAction> entityActions = new ArrayList<>();

        for (Integer day = fromDateId; day <= toDateId; day++) {
            Integer finalDay = day;
            ouCodes.forEach(ouCode -> {
                if (finalDay <= DurationUtils
                        .getDaysLocalEpoch(map.get(ouCode).getServiceEndDate()) && existingFaujiBooks
                        .stream()
                        .filter(existingFaujiBook -> existingFaujiBook.getFaujiBillingOuMapping()
                                .getOuCode().equals(ouCode) && existingFaujiBook
                                .getDateId().equals(finalDay)).findFirst().orElse(null) == null) {
                    // Attendance for the whole range is fetched for each new book and indexed by
                    // day; toMap throws if two rows share a day id. A day with no row yields null
                    // attendance and a DATA_MISSING book without charges.
                    List<Attendance> attendanceList = attendanceService
                            .getAttendance(vendorCode, ouCode,
                                    fromDateId, toDateId, ExpenseType.FAUJI,
                                    map.get(ouCode).getInputType(),
                                    null);
                    Map<Integer, BigDecimal> attendance = attendanceList.stream()
                            .collect(Collectors.toMap(Attendance::getDateId, Attendance::getAttendance));
                    FaujiBook faujiBook = createFaujiBook(finalDay, faujiBillingTerm,
                            map.get(ouCode),
                            attendance.get(finalDay), vendorCode);
                    EntityAction entityAction = prePersistStatusAndCharges(faujiBook);
                    if (entityAction != null)
                        entityActions.add(entityAction);
                    faujiBookList.add(faujiBook);
                }
            });
        }
        entityApprovalService.recordTransitions(entityActions);
        return faujiBookList;
    }

    /**
     * Starts a book as DATA_MISSING, not orphan, not flagged for billing and with a zero total,
     * then prices it and attaches any sheet through createFaujiBookCharges.
     */
    private FaujiBook createFaujiBook(Integer dateId, FaujiBillingTerm faujiBillingTerm,
            FaujiBillingOuMapping faujiBillingOuMapping, BigDecimal attendance, String vendorCode) {
        FaujiBook faujiBook = new FaujiBook();
        faujiBook.setBillingFlag(false);
        faujiBook.setDateId(dateId);
        faujiBook.setCode(getFaujiBookCode(vendorCode, faujiBillingOuMapping.getOuCode(), dateId));
        faujiBook.setFaujiBillingOuMapping(faujiBillingOuMapping);
        faujiBook.setStatus(BookStatus.DATA_MISSING);
        faujiBook.setIsOrphan(false);
        faujiBook.setTotalCharges(BigDecimal.ZERO);
        return createFaujiBookCharges(faujiBook, attendance);
    }

    /**
     * Looks up the sheet for the vendor, OU, day and input type and attaches it only when the book
     * has none, so this lookup never replaces an existing sheet.
     */
    private FaujiBook checkAndUpdateAttendanceSheet(FaujiBook faujiBook, String vendorCode) {
        AttendanceSheet attendanceSheet = attendanceService
                .getAttendanceSheet(vendorCode, faujiBook
                                .getFaujiBillingOuMapping().getOuCode(),
                        faujiBook.getDateId(), ExpenseType.FAUJI, faujiBook
                                .getFaujiBillingOuMapping().getInputType(), null);
        if (attendanceSheet != null && faujiBook.getAttendanceSheet() == null) {
            faujiBook.setAttendanceSheet(attendanceSheet);
        }
        return faujiBook;
    }

    /**
     * The sheet lookup comes first because the status rule depends on whether a sheet is set.
     */
    private void checkAndUpdateDataMissingAndUpdateAttendanceSheet(FaujiBook faujiBook) {
        checkAndUpdateAttendanceSheet(faujiBook,
                faujiBook.getFaujiBillingOuMapping().getFaujiBillingTerm().getVendorCode());
        checkAndUpdateDataMissing(faujiBook);
    }

    /**
     * READY_FOR_BILLING needs the sheet, the attendance and the billing address all set; anything
     * missing gives DATA_MISSING, which can move a ready book back.
     */
    private void checkAndUpdateDataMissing(FaujiBook faujiBook) {
        if (faujiBook.getAttendanceSheet() != null
                && faujiBook.getAttendance() != null
                && faujiBook.getBillingAddressDetail() != null
        ) {
            faujiBook.setStatus(BookStatus.READY_FOR_BILLING);
        } else {
            faujiBook.setStatus(BookStatus.DATA_MISSING);
        }
    }

    /**
     * Joins the expense type code, OU code, vendor code and day id with pipes, so OU OU1, vendor
     * V9 and day 19000 give a code ending in |OU1|V9|19000. The same inputs always give the same
     * code, which createBooks relies on to find an existing active book.
     */
    private String getFaujiBookCode(String vendorCode, String ouCode, Integer dateId) {
        return String.format("%s|%s|%s|%d", ExpenseType.FAUJI.getCode(), ouCode, vendorCode, dateId);
    }

    /**
     * valueOf throws IllegalArgumentException when the charge type is not an
     * AdjustmentChargeReason name.
     */
    private BookAdjustmentChargeDTO convertToAdjustmentChargeDTO(FaujiBookCharge faujiBookCharge) {
        return BookAdjustmentChargeDTO.builder()
                .chargeAmount(faujiBookCharge.getChargeAmount())
                .reason(AdjustmentChargeReason.valueOf(faujiBookCharge.getChargeType()))
                .reasonDisplayText(AdjustmentChargeReason.valueOf(faujiBookCharge.getChargeType()).getDisplayName())
                .remarks(faujiBookCharge.getRemarks())
                .build();
    }

    /**
     * Asks the VMS service for the state of each site code using the cached bearer token; the
     * result is keyed by site code.
     */
    private Map<String, String> getStatesFromSiteCode(List<String> siteCodes) {
        return vmsServiceClient.getSiteStateByCode(cacheFactory.getBearerToken(),
                siteCodes).getResponse();
    }

    /**
     * Sets the billing address on each book of one vendor and re-derives its status. An empty list
     * returns before any remote call. Vendor settings are fetched for the vendor and FAUJI and the
     * first one is used, so at least one must come back. Each book's site, its site's state and
     * its OU's state go to the helper together with the settings.
     */
    private void createVendorBillingDetail(String vendorCode, List<FaujiBook> faujiBooks) {
        if (CollectionUtils.isEmpty(faujiBooks))
            return;
        List<VendorSettingDTO> vendorSettingDTOList = vmsServiceClient.getVendorSettings(
                cacheFactory.getBearerToken(), Collections.singleton(vendorCode),
                Collections.singleton(ExpenseType.FAUJI)).getResponse();
        Map<String, String> siteMap = getStatesFromSiteCode(faujiBooks.stream()
                .map(faujiBook -> faujiBook.getFaujiBillingOuMapping().getSiteCode())
                .collect(Collectors.toList()));
        VendorSettingDTO vendorSettingDTO = vendorSettingDTOList.get(0);
        faujiBooks.forEach(faujiBook -> {
            expenseBookHelperService.setBillingAddressDetail(vendorSettingDTO, faujiBook,
                    faujiBook.getFaujiBillingOuMapping().getSiteCode(), vendorCode,
                    siteMap.get(faujiBook.getFaujiBillingOuMapping().getSiteCode()),
                    stateCacheService.getStateByOu(faujiBook.getFaujiBillingOuMapping().getOuCode()));
        });
        // Status is re-derived after the address is set, since the address is one of the three
        // inputs to READY_FOR_BILLING.
        faujiBooks.forEach(this::checkAndUpdateDataMissing);
    }

}
