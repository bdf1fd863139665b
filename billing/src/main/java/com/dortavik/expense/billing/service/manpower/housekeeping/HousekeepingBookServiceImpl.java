/*
 * Adapts the generic manpower-book operations of ManpowerBookServiceHelper to housekeeping books.
 * Shared code passes ManpowerBook and ExpenseBookCharge objects, and this bean casts them to the
 * housekeeping entities before delegating to the housekeeping repositories and DAO. Filtered
 * listings and summaries come from HousekeepingBookDao, while lookups and saves go through the
 * repositories. Detail-page rows are filled from charge sums, book fields and change-log counts. A
 * book or charge of another kind fails its cast with a ClassCastException.
 */
package com.dortavik.expense.billing.service.manpower.housekeeping;

import static com.dortavik.expense.billing.utils.CommonUtils.buildEntityActionList;
import static com.dortavik.expense.billing.utils.CommonUtils.getAsStringOrEmptyString;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.dao.HousekeepingBookDao;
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
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBook;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBookCharge;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.repository.mysql.manpower.HousekeepingBookChargeRepository;
import com.dortavik.expense.billing.repository.mysql.manpower.HousekeepingBookRepository;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.manpower.ManpowerBookServiceHelper;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Qualifier("housekeeping")
@Slf4j
public class HousekeepingBookServiceImpl implements ManpowerBookServiceHelper {

    @Autowired
    private HousekeepingBookRepository housekeepingBookRepository;
    @Autowired
    private ChangeLogService changeLogService;
    @Autowired
    private HousekeepingBookDao housekeepingBookDao;
    /**
     * Charge rows are split by their fixed-charge flag: true marks manpower charges and false
     * marks adjustments.
     */
    @Autowired
    private HousekeepingBookChargeRepository housekeepingBookChargeRepository;

    @Autowired
    private EntityApprovalService entityApprovalService;
    
    @Override
    @Transactional
    public List<ManpowerBook> getByDateAndVendor(Integer fromDateId, Integer toDateId,
        String vendorCode) {
        // Copying into a new ArrayList lets a repository result holding any ManpowerBook subtype
        // be returned as the List<ManpowerBook> that the interface declares.
        return new ArrayList<>(
            housekeepingBookRepository.findByDateAndVendor(fromDateId, toDateId, vendorCode));
    }
    
    @Override
    public List<ExpenseBookCharge> getChargeList(ManpowerBook manpowerBook) {
        // The list is new but holds the book's own charge objects. Editing a charge therefore
        // affects the book, while adding or removing entries in the list does not.
        return new ArrayList<>(((HousekeepingBook) manpowerBook).getHousekeepingBookCharges());
    }
    
    @Override
    public void saveAll(List<ManpowerBook> createdExpenseBook) {
        // Every book is cast while the list is collected, before saveAll runs. A single book of
        // another kind therefore fails the call before anything reaches the repository.
        housekeepingBookRepository.saveAll(createdExpenseBook.stream().map(e -> (HousekeepingBook) e)
            .collect(Collectors.toList()));
    }
    
    @Override
    public ManpowerBook getNewBook() {
        return new HousekeepingBook();
    }
    
    @Override
    public ExpenseBookCharge getNewManpowerBookCharge(ManpowerBook manpowerBook) {
        // The charge only points back to its book. It is not added to the book's charges, which
        // setChargeList replaces as a whole.
        return HousekeepingBookCharge.builder().housekeepingBook((HousekeepingBook) manpowerBook)
            .build();
    }
    
    @Override
    public void setChargeList(ManpowerBook manpowerBook, List<ExpenseBookCharge> chargeList) {
        ((HousekeepingBook) manpowerBook).setHousekeepingBookCharges(
            chargeList.stream().map(e -> (HousekeepingBookCharge) e)
                .collect(Collectors.toList()));
    }
    
    @Override
    public EntityType getEntityType() {
        return EntityType.HOUSEKEEPING_BOOK;
    }
    
    @Override
    @Transactional
    public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
        ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
        // When the count is zero, the page query is skipped and an empty list is returned with the
        // zero total.
        Long count = housekeepingBookDao.getHousekeepingBookCountByFilter(expenseBookFilterDTO);
        if (count > 0) {
            // The caller's page is 1-based and the DAO's is 0-based. Page 1 asks the DAO for index
            // 0, while the response still reports page 1 and the given size.
            return new PaginatedResponse(
                housekeepingBookDao
                    .getHousekeepingBookByFilter(expenseBookFilterDTO, page - 1, size), count,
                page, size);
        }
        return new PaginatedResponse(new ArrayList<>(), count, page, size);
    }
    
    @Override
    @Transactional
    public AdjustmentChargeListDTO getAdjustmentCharges(String bookCode) {
        AdjustmentChargeListDTO adjustmentChargeListDTO = new AdjustmentChargeListDTO();
        // Adjustment charges are the rows whose fixed-charge flag is false, each converted by
        // CommonUtils.convertToAdjustmentChargeDTO.
        adjustmentChargeListDTO.setAdjustmentChargeDTOS(
            housekeepingBookChargeRepository
                .findByHousekeepingBookCodeAndIsFixedCharge(bookCode, false).stream()
                .map(CommonUtils::convertToAdjustmentChargeDTO).collect(Collectors.toList()));
        return adjustmentChargeListDTO;
    }
    
    
    @Override
    public List<ManpowerBook> getByVendorCodeAndStatusIn(String vendorCode,
        List<BookStatus> unbilledStatus) {
        return new ArrayList<>(
            housekeepingBookRepository.findByVendorCodeAndStatusIn(vendorCode, unbilledStatus));
    }
    
    @Override
    public List<ManpowerBookLiteDTO> getBookListByFilter(
        ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
        // Unlike getBooksByFilter, page reaches the DAO unchanged. The caller must pass the DAO's
        // own index (0 for the first page), and no total count is computed.
        return housekeepingBookDao.getHousekeepingBookByFilter(expenseBookFilterDTO, page, size);
    }
    
    @Override
    public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(
        ExpenseBookFilterDTO expenseBookFilterDTO) {
        return housekeepingBookDao.getBookSummaryByFilter(expenseBookFilterDTO);
    }
    
    @Override
    @Transactional
    public void populateSectionHeaderDetails(BookDetailSectionHeader header,
        String bookCode, BookDetailSummaryRowDTO bookDetailSummaryRowDTO) {
        // Only the fields for the given header are set; any header without a case leaves the row
        // untouched.
        switch (header) {
        case INVOICE_DETAILS:
            // Invoice data counts as missing when the active book's vendor address code is blank,
            // meaning null, empty or whitespace only.
            bookDetailSummaryRowDTO.setIsDataMissing(StringUtils.isBlank(housekeepingBookRepository
                .findByCodeAndIsActiveIsTrue(bookCode).getBillingAddressDetail()
                .getVendorAddressCode()));
            break;
        case MANPOWER_CHARGES:
            // Manpower charges are the fixed charges (flag true), summed by the repository.
            bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(
                housekeepingBookChargeRepository
                    .getChargeSum(bookCode, true)));
            HousekeepingBook housekeepingBook = housekeepingBookRepository
                .findByCodeAndIsActiveIsTrue(bookCode);
            // The section is missing if either the attendance or the attendance sheet is null, so
            // having only one of them still counts as missing.
            bookDetailSummaryRowDTO.setIsDataMissing(
                housekeepingBook.getAttendance() == null
                    || housekeepingBook.getAttendanceSheet() == null);
            
            // The label is the enum constant name of the charge type held in the book's charge
            // mapping.
            bookDetailSummaryRowDTO.setSectionDisplayName(
                housekeepingBook.getManpowerBillingOuChargeMapping().getChargeType().name());
            break;
        case ADJUSTMENT_CHARGES:
            // This is the same sum taken over the non-fixed charges, which are the rows
            // getAdjustmentCharges lists.
            bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(
                housekeepingBookChargeRepository
                    .getChargeSum(bookCode, false)));
            break;
        case CHANGE_LOGS:
            // Change logs are counted by book code under the HOUSEKEEPING expense type.
            bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(
                changeLogService.getChangeLogCount(bookCode, ExpenseType.HOUSEKEEPING)));
            break;
        default:
            break;
        }
    }
    
    @Override
    public List<ManpowerBook> getByDateAndVendorAndOuCodeAndChargeType(Integer daysLocalEpoch,
        Integer daysLocalEpoch1,
        String vendorCode, String ouCode, ManpowerChargeType manpowerChargeType) {
        return new ArrayList<>(
            housekeepingBookRepository
                .findByDateAndVendorAndOuCodeAndChargeType(daysLocalEpoch, daysLocalEpoch1,
                    vendorCode, ouCode, manpowerChargeType));
    }
    
    @Override
    public List<ProvisionSummaryDTO> getProvisionAmount(Long fromDayId, Long toDayId,
        Set<BookStatus> statuses) {
        // The status set is copied into a list for the DAO, so each status appears once.
        return housekeepingBookDao
            .getProvisionSummaryDTO(fromDayId, toDayId, new ArrayList<>(statuses));
    }
    
    @Override
    public ExpenseBook getBookByCode(String code) {
        // Only a book that is active and has this code is looked up.
        return housekeepingBookRepository.findByCodeAndIsActiveIsTrue(code);
    }
    
    @Override
    @Transactional
    public ManpowerBook getBookByDayIdAndServiceTypeAndContractCodeAndOuCode(Integer dayId,
        ManpowerChargeType manpowerChargeType, String contractCode, String ouCode) {
        return housekeepingBookRepository
            .findByDateIdAndChargeTypeAndContractCodeAndOuCode(dayId, manpowerChargeType,
                contractCode, ouCode);
    }

    /**
     * Not part of the helper interface. The books, target status and remarks go to
     * buildEntityActionList under HOUSEKEEPING_BOOK, and the resulting actions are recorded in one
     * recordTransitions call. The identity map and collect hand over a new list rather than the
     * caller's own.
     */
    public void recordStatusTransition(List<HousekeepingBook> expenseBooks, BookStatus toStatus, String remarks) {

        entityApprovalService.recordTransitions(buildEntityActionList(EntityType.HOUSEKEEPING_BOOK,
            expenseBooks.stream().map(e -> e).collect(Collectors.toList()),
                toStatus, remarks));
    }
}
