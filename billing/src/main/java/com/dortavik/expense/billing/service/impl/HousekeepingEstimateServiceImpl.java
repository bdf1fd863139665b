/*
 * Serves billing estimates for housekeeping books, using the manpower billing mapping and term for
 * vendor and contract codes. The unbilled lookup takes only active READY_FOR_BILLING books and
 * turns them into EstimateComponentDTOs, and can then change status and billing flag in the same
 * transaction. The status-change entry point applies the same changes to active books in any
 * status. Both go through changeStatusAndBillingFlag, which records the transition before setting
 * fields and then saves every book once. The bulk path runs a constructor query over books
 * left-joined to their charges.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.dao.CommonDao;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.helper.dto.EstimateComponentHelper;
import com.dortavik.expense.billing.repository.mysql.manpower.HousekeepingBookRepository;
import com.dortavik.expense.billing.service.manpower.housekeeping.HousekeepingBookServiceImpl;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Qualifier("housekeepingEstimateServiceImpl")
public class HousekeepingEstimateServiceImpl extends DefaultEstimateServiceImpl {
  @Autowired private HousekeepingBookServiceImpl housekeepingBookService;
  @Autowired private HousekeepingBookRepository housekeepingBookRepository;
  @Autowired private CommonDao commonDao;

  @Override
  @Transactional
  public List<EstimateComponentDTO> getUnbilledComponents(
      ExpenseType expenseType, ComponentRequestDTO componentRequestDTO) {
    // A null request or an empty code list fails before the repository is queried. The exception
    // is unchecked, so the transaction rolls back.
    if (componentRequestDTO == null
        || CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
      throw new ExpenseBillingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Empty list of component codes sent in request.");
    }
    // Codes that are unknown, inactive or not READY_FOR_BILLING are silently left out. An error is
    // raised only when none of the codes match.
    List<HousekeepingBook> housekeepingBooks =
        housekeepingBookRepository.findByCodeInAndStatusAndIsActiveIsTrue(
            componentRequestDTO.getComponentCodes(), BookStatus.READY_FOR_BILLING);
    if (CollectionUtils.isEmpty(housekeepingBooks)) {
      throw new ExpenseBillingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No Housekeeping Books found for provided codes.");
    }
    // The DTOs are built from the books as found, before any update. They hold no status or
    // billing flag, so the update below does not change them.
    List<EstimateComponentDTO> estimateComponentDTOs = convert(housekeepingBooks);
    // A null flag counts as false. For example, changeBillingFlag TRUE with changeStatus FALSE
    // sets the billing flag but records no transition and leaves the status as it was.
    if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())
        || Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
      changeStatusAndBillingFlag(housekeepingBooks, componentRequestDTO);
    }
    return estimateComponentDTOs;
  }

  @Override
  @Transactional
  public Boolean changeComponentStatusAndBillingFlag(
      ExpenseType expenseType, ComponentRequestDTO componentRequestDTO) {
    if (componentRequestDTO == null
        || CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
      throw new ExpenseBillingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Empty list of component codes sent in request.");
    }
    // Any active book with a listed code is loaded, whatever its status.
    List<HousekeepingBook> faujiBooks =
        housekeepingBookRepository.findByCodeInAndIsActiveIsTrue(
            componentRequestDTO.getComponentCodes());
    if (CollectionUtils.isEmpty(faujiBooks)) {
      throw new ExpenseBillingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No Housekeeping Books found for provided codes.");
    }
    // Even when neither flag is TRUE the books are saved unchanged and TRUE comes back. Errors
    // surface only as exceptions.
    changeStatusAndBillingFlag(faujiBooks, componentRequestDTO);
    return Boolean.TRUE;
  }

  private void changeStatusAndBillingFlag(
      List<HousekeepingBook> housekeepingBooks, ComponentRequestDTO componentRequestDTO) {
    if (CollectionUtils.isEmpty(housekeepingBooks)) {
      return;
    }
    // The transition is recorded while each book still holds its previous status, because the loop
    // that sets the new status runs afterwards. The third argument is null.
    if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
      housekeepingBookService.recordStatusTransition(
          housekeepingBooks, componentRequestDTO.getToStatus(), null);
    }
    // Each flag is checked again per book; both checks read the same request, so every book
    // receives the same changes.
    housekeepingBooks.forEach(
        housekeepingBook -> {
          if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
            housekeepingBook.setStatus(componentRequestDTO.getToStatus());
          }
          if (Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
            housekeepingBook.setBillingFlag(componentRequestDTO.getToBillingFlag());
          }
        });
    // One saveAll writes the whole list, including books whose fields did not change.
    housekeepingBookRepository.saveAll(housekeepingBooks);
  }

  private List<EstimateComponentDTO> convert(List<HousekeepingBook> housekeepingBooks) {
    List<EstimateComponentDTO> estimateComponentDTOs = new ArrayList<>();
    if (CollectionUtils.isEmpty(housekeepingBooks)) {
      return estimateComponentDTOs;
    }
    housekeepingBooks.forEach(
        housekeepingBook -> {
          // The manpower billing OU charge mapping, its billing term and the billing address
          // detail must all be present. A null in any of them throws a NullPointerException inside
          // the transaction. The charge collection is copied into a new ArrayList for the
          // inherited convertCharges.
          EstimateComponentDTO estimateComponentDTO =
              EstimateComponentDTO.builder()
                  .componentCode(housekeepingBook.getCode())
                  .amount(housekeepingBook.getTotalCharges())
                  .expenseType(ExpenseType.HOUSEKEEPING.name())
                  .vendorCode(
                      housekeepingBook
                          .getManpowerBillingOuChargeMapping()
                          .getManpowerBillingTerm()
                          .getVendorCode())
                  .contractCode(
                      housekeepingBook
                          .getManpowerBillingOuChargeMapping()
                          .getManpowerBillingTerm()
                          .getContractCode())
                  .componentDate(DurationUtils.getStartOfDayFromDateId(housekeepingBook.getDateId()))
                  .dortavikStateCode(
                      housekeepingBook.getBillingAddressDetail().getDortavikStateCode())
                  .vendorStateCode(
                      housekeepingBook.getBillingAddressDetail().getVendorStateCode())
                  .dortavikAddressCode(
                      housekeepingBook.getBillingAddressDetail().getDortavikAddressCode())
                  .vendorAddressCode(
                      housekeepingBook.getBillingAddressDetail().getVendorAddressCode())
                  .componentChargeDTOs(
                      convertCharges(new ArrayList<>(housekeepingBook.getHousekeepingBookCharges())))
                  .build();
          estimateComponentDTOs.add(estimateComponentDTO);
        });
    return estimateComponentDTOs;
  }

  @Override
  public Collection<EstimateComponentHelper> createQueryAndFetchComponentBulk(
      ExpenseType expenseType, List<String> componentCodes) {
    // The six format arguments supply the vendor and contract paths through the manpower billing
    // term, the dateId path, the book entity, the charge entity and the join condition. With the
    // left join, a book having two charges produces two rows, and a book without charges produces
    // one row with null charge columns. Rows are filtered by code alone, with no status or active
    // check, and componentCodes is passed for :codes.
    return commonDao.fetchUnBilledComponentsBulkReadOnly(
        String.format(
            "Select new com.dortavik.expense.billing.helper.dto.EstimateComponentHelper("
                + "        eb.code,       eb.totalCharges,       %s,       %s,       %s,"
                + "       eb.billingAddressDetail.dortavikStateCode,       eb.billingAddressDetail.vendorStateCode,"
                + "       eb.billingAddressDetail.dortavikAddressCode,       eb.billingAddressDetail.vendorAddressCode,"
                + "       ebc.chargeType,       ebc.isFixedCharge,       ebc.chargeAmount ) "
                + " From %s eb Left Join %s ebc ON %s = eb"
                + " Where eb.code IN :codes ",
            "eb.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode",
            "eb.manpowerBillingOuChargeMapping.manpowerBillingTerm.contractCode",
            "eb.dateId",
            "HousekeepingBook",
            "HousekeepingBookCharge",
            "ebc.housekeepingBook"),
        componentCodes);
  }
}
