/*
 * Serves the estimate flow for RLH_FEEDER expenses. It loads active RlhFeederBook rows by
 * component code and maps each one to an EstimateComponentDTO carrying its charges, vendor,
 * contract, trip start date and billing address codes. In the same transaction it can also move
 * those books to a new status or billing flag. getUnbilledComponents considers only books in
 * READY_FOR_BILLING, while changeComponentStatusAndBillingFlag accepts any active book. Both
 * methods share doChangeStatusAndBillingFlag, which records the transition through
 * RlhFeederBookService before it changes and saves the books.
 */
package com.dortavik.expense.billing.service.rlhfeeder.impl;

import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.rlhfeeder.RlhFeederBookRepository;
import com.dortavik.expense.billing.service.impl.DefaultEstimateServiceImpl;
import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Qualifier("rlhFeederEstimateService")
public class RlhFeederEstimateServiceImpl extends DefaultEstimateServiceImpl {

  /**
   * In this class it is used only to record status transitions.
   */
  @Autowired
  private RlhFeederBookService rlhFeederBookService;

  @Autowired
  private RlhFeederBookRepository rlhFeederBookRepository;

  /**
   * To fetch the unbilled components for the requested component codes
   *
   * @param expenseType        the expense type (not used)
   * @param componentRequestDTO has the list of component code to get the data for.
   * @return {@link EstimateComponentDTO}
   */
  @Override
  @Transactional
  public List<EstimateComponentDTO> getUnbilledComponents(ExpenseType expenseType,
      ComponentRequestDTO componentRequestDTO) {
    // A null request and an empty code list are treated alike and rejected as a bad request before
    // any query runs.
    if (componentRequestDTO == null || CollectionUtils
        .isEmpty(componentRequestDTO.getComponentCodes())) {
      throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Empty list of component codes sent in request.");
    }
    // Codes with no active READY_FOR_BILLING book are dropped without error, so five requested
    // codes may yield three components.
    List<RlhFeederBook> rlhFeederBooks = rlhFeederBookRepository
        .findByCodeInAndStatusAndIsActiveIsTrue(componentRequestDTO.getComponentCodes(), BookStatus.READY_FOR_BILLING);
    // The method fails only when none of the requested codes matched a book.
    if (CollectionUtils.isEmpty(rlhFeederBooks)) {
      throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No Rlh/Feeder Books found for provided codes.");
    }
    // Components are built before any status or flag change is applied.
    List<EstimateComponentDTO> estimateComponentDTOs = convert(rlhFeederBooks);

    // Either flag alone triggers the update; for example, changeStatus false with
    // changeBillingFlag true updates only the billing flag.
    if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus()) ||
        Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
      doChangeStatusAndBillingFlag(rlhFeederBooks, componentRequestDTO);
    }
    return estimateComponentDTOs;
  }

  /**
   * Builds one DTO per book in the repository's order. Every book is expected to carry a trip and
   * a billing address detail.
   */
  private List<EstimateComponentDTO> convert(List<RlhFeederBook> rentBooks) {
    List<EstimateComponentDTO> estimateComponentDTOs = new ArrayList<>();
    if (CollectionUtils.isEmpty(rentBooks)) {
      return estimateComponentDTOs;
    }

    rentBooks.forEach(rlhFeederBook -> {
      EstimateComponentDTO estimateComponentDTO = EstimateComponentDTO.builder()
          .componentCode(rlhFeederBook.getCode())
          .amount(rlhFeederBook.getTotalCharges())
          .expenseType(ExpenseType.RLH_FEEDER.name())
          .vendorCode(rlhFeederBook.getVendorCode())
          .contractCode(rlhFeederBook.getContractCode())
          .componentDate(new DateTime(rlhFeederBook.getTrip().getTripStartTimestamp()).withZone(DurationConstants.IST))
          .dortavikStateCode(rlhFeederBook.getBillingAddressDetail().getDortavikStateCode())
          .vendorStateCode(rlhFeederBook.getBillingAddressDetail().getVendorStateCode())
          .dortavikAddressCode(rlhFeederBook.getBillingAddressDetail().getDortavikAddressCode())
          .vendorAddressCode(rlhFeederBook.getBillingAddressDetail().getVendorAddressCode())
          .componentChargeDTOs(convertCharges(rlhFeederBook.getBookCharges())).build();
      estimateComponentDTOs.add(estimateComponentDTO);
    });

    return estimateComponentDTOs;
  }

  private void doChangeStatusAndBillingFlag(List<RlhFeederBook> rlhFeederBooks,
      ComponentRequestDTO componentRequestDTO) {
    if (CollectionUtils.isEmpty(rlhFeederBooks)) {
      return;
    }
    // The transition is recorded before setStatus runs, so the recorder still sees each book's old
    // status; no user is available here, hence the null.
    if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
      rlhFeederBookService.recordStatusTransition(rlhFeederBooks, componentRequestDTO.getToStatus(), null);
    }
    rlhFeederBooks.forEach(rentBook -> {
      if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
        rentBook.setStatus(componentRequestDTO.getToStatus());
      }
      if (Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
        rentBook.setBillingFlag(componentRequestDTO.getToBillingFlag());
      }
    });
    // Both changes are persisted in one saveAll inside the caller's transaction.
    rlhFeederBookRepository.saveAll(rlhFeederBooks);
  }


  /**
   * Unlike getUnbilledComponents, this accepts active books in any status. It returns TRUE
   * whenever it does not throw, even if neither flag was set and the books are saved unchanged.
   */
  @Override
  @Transactional
  public Boolean changeComponentStatusAndBillingFlag(ExpenseType expenseType,
      ComponentRequestDTO componentRequestDTO) {
    if (componentRequestDTO==null || CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
    throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Empty list of component codes sent in request.");
    }
    List<RlhFeederBook> rlhFeederBooks = rlhFeederBookRepository
        .findByCodeInAndIsActiveIsTrue(componentRequestDTO.getComponentCodes());
    if (CollectionUtils.isEmpty(rlhFeederBooks)) {
      throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No Rent Books found for provided codes.");
    }
    doChangeStatusAndBillingFlag(rlhFeederBooks, componentRequestDTO);
    return Boolean.TRUE;
  }
}
