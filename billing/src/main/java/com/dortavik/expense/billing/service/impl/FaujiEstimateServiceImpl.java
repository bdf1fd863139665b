/*
 * Serves billing estimates for Fauji books. The unbilled lookup loads active READY_FOR_BILLING
 * books by code and maps each one to an EstimateComponentDTO with vendor, contract, date, address
 * and charge data. It can then change status and billing flag in the same transaction. A second
 * entry point makes those changes on any active book by code, with no status filter. Both paths
 * check the request first and share changeStatusAndBillingFlag, which records the transition,
 * applies the changes in memory and then calls saveAll once. A bulk path instead builds a
 * constructor query over books left-joined to their charges.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.dao.CommonDao;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.helper.dto.EstimateComponentHelper;
import com.dortavik.expense.billing.repository.mysql.fauji.FaujiBookRepository;
import com.dortavik.expense.billing.service.fauji.FaujiBookService;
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
@Qualifier("faujiEstimateServiceImpl")
public class FaujiEstimateServiceImpl extends DefaultEstimateServiceImpl {
  @Autowired private FaujiBookService faujiBookService;
  @Autowired private FaujiBookRepository faujiBookRepository;
  @Autowired private CommonDao commonDao;

  @Override
  @Transactional
  public List<EstimateComponentDTO> getUnbilledComponents(
      ExpenseType expenseType, ComponentRequestDTO componentRequestDTO) {
    // A null request or an empty code list is rejected before any lookup. The exception is thrown
    // with no throws clause, so it is unchecked, and the transaction rolls back with nothing
    // written.
    if (componentRequestDTO == null || CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
      throw new ExpenseBillingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "Empty list of component codes sent in request.");
    }
    // Only active books in READY_FOR_BILLING match. Codes that are unknown, inactive or in another
    // status are dropped silently, and the request fails only when none of them match.
    List<FaujiBook> faujiBooks =
        faujiBookRepository.findByCodeInAndStatusAndIsActiveIsTrue(componentRequestDTO.getComponentCodes(), BookStatus.READY_FOR_BILLING);
    if (CollectionUtils.isEmpty(faujiBooks)) {
      throw new ExpenseBillingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "No Fauji Books found for provided codes.");
    }
    // The DTOs are built before any status or flag change. They copy neither status nor billing
    // flag, so the later update does not change what is returned.
    List<EstimateComponentDTO> estimateComponentDTOs = convert(faujiBooks);
    // Boolean.TRUE.equals treats a null flag as false. For example, changeStatus TRUE with
    // changeBillingFlag null updates status only, and with both null the DTOs are returned and the
    // books are left untouched.
    if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus()) || Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
      changeStatusAndBillingFlag(faujiBooks, componentRequestDTO);
    }
    return estimateComponentDTOs;
  }
  
  @Override
  @Transactional
  public Boolean changeComponentStatusAndBillingFlag(ExpenseType expenseType,
      ComponentRequestDTO componentRequestDTO) {
    if (componentRequestDTO == null || CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
      throw new ExpenseBillingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "Empty list of component codes sent in request.");
    }
    // Unlike the unbilled lookup, there is no status filter here, so any active book with a listed
    // code is updated whatever its current status.
    List<FaujiBook> faujiBooks =
        faujiBookRepository.findByCodeInAndIsActiveIsTrue(componentRequestDTO.getComponentCodes());
    if (CollectionUtils.isEmpty(faujiBooks)) {
      throw new ExpenseBillingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "No Fauji Books found for provided codes.");
    }
    // If neither flag is TRUE, the books are still saved unchanged and TRUE is returned. Failure
    // is reported only by exception.
    changeStatusAndBillingFlag(faujiBooks, componentRequestDTO);
    return Boolean.TRUE;
  }

  private void changeStatusAndBillingFlag(
      List<FaujiBook> faujiBooks, ComponentRequestDTO componentRequestDTO) {
    if (CollectionUtils.isEmpty(faujiBooks)) {
      return;
    }
    // The transition is recorded before the loop below sets the new status, so at this call each
    // book still carries its old status. The third argument is passed as null.
    if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
      faujiBookService.recordStatusTransition(
              faujiBooks, componentRequestDTO.getToStatus(), null);
    }
    faujiBooks.forEach(
        faujiBook -> {
          if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
            faujiBook.setStatus(componentRequestDTO.getToStatus());
          }
          if (Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
            faujiBook.setBillingFlag(componentRequestDTO.getToBillingFlag());
          }
        });
    // A single saveAll persists every book in the list, whether or not it was changed.
    faujiBookRepository.saveAll(faujiBooks);
  }


  private List<EstimateComponentDTO> convert(List<FaujiBook> faujiBooks) {
    List<EstimateComponentDTO> estimateComponentDTOs = new ArrayList<>();
    if (CollectionUtils.isEmpty(faujiBooks)) {
      return estimateComponentDTOs;
    }
    faujiBooks.forEach(
        faujiBook -> {
          // Each book must have a billing OU mapping with a billing term, and a billing address
          // detail. A null in any of them throws a NullPointerException, which rolls back the
          // transactional callers. The charges are copied into a new ArrayList before they are
          // handed to the inherited convertCharges.
          EstimateComponentDTO estimateComponentDTO =
              EstimateComponentDTO.builder()
                  .componentCode(faujiBook.getCode())
                  .amount(faujiBook.getTotalCharges())
                  .expenseType(ExpenseType.FAUJI.name())
                  .vendorCode(
                      faujiBook
                          .getFaujiBillingOuMapping()
                          .getFaujiBillingTerm()
                          .getVendorCode())
                  .contractCode(
                      faujiBook
                          .getFaujiBillingOuMapping()
                          .getFaujiBillingTerm()
                          .getContractCode())
                  .componentDate(DurationUtils.getStartOfDayFromDateId(faujiBook.getDateId()))
                  .dortavikStateCode(
                      faujiBook.getBillingAddressDetail().getDortavikStateCode())
                  .vendorStateCode(
                      faujiBook.getBillingAddressDetail().getVendorStateCode())
                  .dortavikAddressCode(
                      faujiBook.getBillingAddressDetail().getDortavikAddressCode())
                  .vendorAddressCode(
                      faujiBook.getBillingAddressDetail().getVendorAddressCode())
                  .componentChargeDTOs(convertCharges(new ArrayList<>(faujiBook.getFaujiBookCharges())))
                  .build();
          estimateComponentDTOs.add(estimateComponentDTO);
        });
    return estimateComponentDTOs;
  }

  @Override
  public Collection<EstimateComponentHelper> createQueryAndFetchComponentBulk(ExpenseType expenseType, List<String> componentCodes) {
    // The format arguments fill the three select placeholders with the vendor code path, the
    // contract code path and dateId, then give the book entity, the charge entity and the join
    // condition. Because of the left join, a book with three charges yields three rows, and a book
    // with none yields one row with null charge fields. Only the code list filters rows; status
    // and active flag are not checked. componentCodes is passed alongside for :codes.
    return commonDao.fetchUnBilledComponentsBulkReadOnly(String.format(
            "Select new com.dortavik.expense.billing.helper.dto.EstimateComponentHelper(" +
                    "        eb.code,       eb.totalCharges,       %s,       %s,       %s," +
                    "       eb.billingAddressDetail.dortavikStateCode,       eb.billingAddressDetail.vendorStateCode," +
                    "       eb.billingAddressDetail.dortavikAddressCode,       eb.billingAddressDetail.vendorAddressCode," +
                    "       ebc.chargeType,       ebc.isFixedCharge,       ebc.chargeAmount ) " +
                    " From %s eb Left Join %s ebc ON %s = eb" +
                    " Where eb.code IN :codes ",
            "eb.faujiBillingOuMapping.faujiBillingTerm.vendorCode",
            "eb.faujiBillingOuMapping.faujiBillingTerm.contractCode",
            "eb.dateId",
            "FaujiBook",
            "FaujiBookCharge","ebc.faujiBook"), componentCodes);
  }
}
