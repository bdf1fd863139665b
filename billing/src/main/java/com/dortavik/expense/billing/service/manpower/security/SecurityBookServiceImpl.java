/*
 * Serves security books to shared manpower-billing code through ManpowerBookServiceHelper. Generic
 * ManpowerBook and ExpenseBookCharge arguments are cast to SecurityBook and SecurityBookCharge,
 * then handed to the security repositories or SecurityBookDao. Paged and summary listings use the
 * DAO, single-book lookups and batch saves use the repositories, and detail sections draw on
 * charge sums, attendance fields and change-log counts. Passing a book or charge of another kind
 * raises a ClassCastException at the cast.
 */
package com.dortavik.expense.billing.service.manpower.security;

import static com.dortavik.expense.billing.utils.CommonUtils.buildEntityActionList;
import static com.dortavik.expense.billing.utils.CommonUtils.getAsStringOrEmptyString;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.dao.SecurityBookDao;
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
import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBook;
import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBookCharge;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.repository.mysql.manpower.SecurityBookChargeRepository;
import com.dortavik.expense.billing.repository.mysql.manpower.SecurityBookRepository;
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
@Qualifier("security")
@Slf4j
public class SecurityBookServiceImpl implements ManpowerBookServiceHelper {

    @Autowired
    private SecurityBookRepository securityBookRepository;
    @Autowired
    private ChangeLogService changeLogService;
    @Autowired
    private SecurityBookDao securityBookDao;
    /**
     * The fixed-charge flag on these rows separates manpower charges (true) from adjustment
     * charges (false).
     */
    @Autowired
    private SecurityBookChargeRepository securityBookChargeRepository;

    @Autowired
    private EntityApprovalService entityApprovalService;
    
    @Override
    public List<ManpowerBook> getByDateAndVendor(Integer fromDateId, Integer toDateId,
        String vendorCode) {
        // The new ArrayList is typed to the interface's List<ManpowerBook>, which accepts
        // repository results of any ManpowerBook subtype.
        return new ArrayList<>(
            securityBookRepository.findByDateAndVendor(fromDateId, toDateId, vendorCode));
    }
    
    @Override
    public List<ExpenseBookCharge> getChargeList(ManpowerBook manpowerBook) {
        // Only the list is new; its entries are the book's own charge objects. Changing a charge
        // changes the book, but adding or removing entries in the list does not.
        return new ArrayList<>(((SecurityBook) manpowerBook).getSecurityBookCharges());
    }
    
    @Override
    public void saveAll(List<ManpowerBook> createdExpenseBook) {
        // The collect finishes casting every book before saveAll is called. One book of another
        // kind therefore stops the save before the repository sees any of them.
        securityBookRepository.saveAll(createdExpenseBook.stream().map(e -> (SecurityBook) e)
            .collect(Collectors.toList()));
    }
    
    @Override
    public ManpowerBook getNewBook() {
        return new SecurityBook();
    }
    
    @Override
    public ExpenseBookCharge getNewManpowerBookCharge(ManpowerBook manpowerBook) {
        // The built charge refers to its book, but it is not put into the book's charge list.
        return SecurityBookCharge.builder().securityBook((SecurityBook) manpowerBook).build();
    }
    
    /**
     * Replaces the book's charge list with a new list of the given charges cast to
     * SecurityBookCharge. Each charge's link back to the book is left as it is.
     */
    @Override
    public void setChargeList(ManpowerBook manpowerBook, List<ExpenseBookCharge> chargeList) {
        ((SecurityBook) manpowerBook).setSecurityBookCharges(
            chargeList.stream().map(e -> (SecurityBookCharge) e).collect(Collectors.toList()));
    }
    
    @Override
    public EntityType getEntityType() {
        return EntityType.SECURITY_BOOK;
    }
    
    @Override
    @Transactional
    public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
        ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
        // The page query runs only when the count is positive; otherwise an empty list is returned
        // with the zero total.
        Long count = securityBookDao.getSecurityBookCountByFilter(expenseBookFilterDTO);
        if (count > 0) {
            // Page numbers arrive 1-based and the DAO takes them 0-based. For example, page 2
            // becomes DAO index 1, while the response echoes page 2.
            return new PaginatedResponse(
                securityBookDao
                    .getSecurityBookByFilter(expenseBookFilterDTO, page - 1, size), count, page,
                size);
        }
        return new PaginatedResponse(new ArrayList<>(), count, page, size);
    }
    
    @Override
    @Transactional
    public AdjustmentChargeListDTO getAdjustmentCharges(String bookCode) {
        AdjustmentChargeListDTO adjustmentChargeListDTO = new AdjustmentChargeListDTO();
        // Non-fixed charge rows (flag false) for the book code are the adjustment charges, each
        // mapped through CommonUtils.convertToAdjustmentChargeDTO.
        adjustmentChargeListDTO.setAdjustmentChargeDTOS(
            securityBookChargeRepository.findBySecurityBookCodeAndIsFixedCharge(bookCode, false)
                .stream().map(CommonUtils::convertToAdjustmentChargeDTO)
                .collect(Collectors.toList()));
        return adjustmentChargeListDTO;
    }
    
    
    @Override
    public List<ManpowerBook> getByVendorCodeAndStatusIn(String vendorCode,
        List<BookStatus> unbilledStatus) {
        return new ArrayList<>(
            securityBookRepository.findByVendorCodeAndStatusIn(vendorCode, unbilledStatus));
    }
    
    @Override
    public List<ManpowerBookLiteDTO> getBookListByFilter(
        ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
        // The page goes to the DAO as given, unlike getBooksByFilter, which subtracts one. The
        // first page is therefore 0 here, and no count query runs.
        return securityBookDao.getSecurityBookByFilter(expenseBookFilterDTO, page, size);
    }
    
    @Override
    public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(
        ExpenseBookFilterDTO expenseBookFilterDTO) {
        return securityBookDao.getBookSummaryByFilter(expenseBookFilterDTO);
    }
    
    @Override
    @Transactional
    public void populateSectionHeaderDetails(BookDetailSectionHeader header,
        String bookCode, BookDetailSummaryRowDTO bookDetailSummaryRowDTO) {
        // Each case fills only its own fields of the row, and headers without a case change
        // nothing.
        switch (header) {
        case INVOICE_DETAILS:
            // Invoice data is flagged missing when the vendor address code of the active book's
            // billing address is null, empty or whitespace.
            bookDetailSummaryRowDTO.setIsDataMissing(StringUtils.isBlank(securityBookRepository
                .findByCodeAndIsActiveIsTrue(bookCode).getBillingAddressDetail()
                .getVendorAddressCode()));
            break;
        case MANPOWER_CHARGES:
            // The section value is the repository's sum over fixed charges (flag true).
            bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(
                securityBookChargeRepository.getChargeSum(bookCode, true)));
            SecurityBook securityBook = securityBookRepository.findByCodeAndIsActiveIsTrue(bookCode);
            // A null attendance or a null attendance sheet is enough to flag the section as
            // missing.
            bookDetailSummaryRowDTO.setIsDataMissing(
                securityBook.getAttendance() == null
                    || securityBook.getAttendanceSheet() == null);
    
            // The section label is the name of the charge-type enum constant from the book's
            // charge mapping.
            bookDetailSummaryRowDTO.setSectionDisplayName(
                securityBook.getManpowerBillingOuChargeMapping().getChargeType().name());
            break;
        case ADJUSTMENT_CHARGES:
            // Adjustment charges are summed the same way, using the non-fixed rows.
            bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(
                securityBookChargeRepository
                    .getChargeSum(bookCode, false)));
            break;
        case CHANGE_LOGS:
            // The change-log count is looked up by book code under the SECURITY expense type.
            bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(
                changeLogService.getChangeLogCount(bookCode, ExpenseType.SECURITY)));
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
            securityBookRepository
                .findByDateAndVendorAndOuCodeAndChargeType(daysLocalEpoch, daysLocalEpoch1,
                    vendorCode, ouCode, manpowerChargeType));
    }
    
    @Override
    public List<ProvisionSummaryDTO> getProvisionAmount(Long fromDayId, Long toDayId,
        Set<BookStatus> statuses) {
        // The DAO receives the status set as a list, with no repeated status.
        return securityBookDao
            .getProvisionSummaryDTO(fromDayId, toDayId, new ArrayList<>(statuses));
    }
    
    @Override
    @Transactional
    public ManpowerBook getBookByDayIdAndServiceTypeAndContractCodeAndOuCode(Integer dayId,
        ManpowerChargeType manpowerChargeType, String contractCode, String ouCode) {
        return securityBookRepository
            .findByDateIdAndChargeTypeAndContractCodeAndOuCode(dayId, manpowerChargeType,
                contractCode, ouCode);
    }
    
    @Override
    public ExpenseBook getBookByCode(String code) {
        // Only an active book with the given code is returned.
        return securityBookRepository.findByCodeAndIsActiveIsTrue(code);
    }
    
  /**
   * Outside the helper interface, this takes concrete security books. It builds the entity actions
   * with buildEntityActionList under SECURITY_BOOK, using the target status and remarks, and
   * records them all in a single recordTransitions call on a new list.
   */
  public void recordStatusTransition(List<SecurityBook> expenseBooks, BookStatus toStatus, String remarks) {

    entityApprovalService.recordTransitions(
        buildEntityActionList(
            EntityType.SECURITY_BOOK,
            expenseBooks.stream().map(e -> e).collect(Collectors.toList()),
            toStatus,
            remarks));
  }
  
}
