/*
 * Builds billing estimate components from security books and, on request, changes their status or
 * billing flag. getUnbilledComponents loads active READY_FOR_BILLING books by code and maps each
 * one through convert into an EstimateComponentDTO. It can then pass the same entity list to
 * changeStatusAndBillingFlag, which records the transition, updates the books and saves them
 * inside the caller's transaction. changeComponentStatusAndBillingFlag uses the same update path
 * for active books of any status. createQueryAndFetchComponentBulk instead runs a JPQL constructor
 * query through CommonDao and gets back flat helper rows, one per book charge.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.dao.CommonDao;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.helper.dto.EstimateComponentHelper;
import com.dortavik.expense.billing.repository.mysql.manpower.SecurityBookRepository;
import com.dortavik.expense.billing.service.manpower.security.SecurityBookServiceImpl;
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

/**
 * Registered under the qualifier securityEstimateServiceImpl so callers can pick this estimate
 * service by name; behaviour not overridden here comes from DefaultEstimateServiceImpl.
 */
@Service
@Qualifier("securityEstimateServiceImpl")
public class SecurityEstimateServiceImpl extends DefaultEstimateServiceImpl{

  @Autowired
  private SecurityBookServiceImpl securityBookService;

  @Autowired
  private SecurityBookRepository securityBookRepository;

  @Autowired
  private CommonDao commonDao;


  @Override
  @Transactional
  public List<EstimateComponentDTO> getUnbilledComponents(
      ExpenseType expenseType, ComponentRequestDTO componentRequestDTO) {
    // A null request or an empty code list is rejected with BAD_REQUEST before any query runs.
    if (componentRequestDTO == null || CollectionUtils.isEmpty(componentRequestDTO
        .getComponentCodes())) {
      throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Empty list of "
          + "component codes sent in request.");
    }

    // Only active books already in READY_FOR_BILLING come back, and codes with no such book are
    // dropped without error: asking for three codes where two match yields two components.
    List<SecurityBook> securityBooks = securityBookRepository
        .findByCodeInAndStatusAndIsActiveIsTrue(componentRequestDTO.getComponentCodes(),
            BookStatus.READY_FOR_BILLING);

    // The exception is raised only when not a single code matched.
    if (CollectionUtils.isEmpty(securityBooks)) {
      throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No Security Books found for provided codes.");
    }

    // The DTOs are built from the loaded entities before any status or flag change is applied to
    // them.
    List<EstimateComponentDTO> estimateComponentDTOs = convert(securityBooks);

    // Either flag being TRUE triggers the update; a null flag counts as false because
    // Boolean.TRUE.equals is used.
    if ((Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) || 
        (Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag()))) {
      changeStatusAndBillingFlag(securityBooks, componentRequestDTO);
    }
    return estimateComponentDTOs;
  }


  @Override
  @Transactional
  public Boolean changeComponentStatusAndBillingFlag(ExpenseType expenseType,
      ComponentRequestDTO componentRequestDTO) {
    if (componentRequestDTO == null
        || CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
      throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Empty list of "
          + "component codes sent in request.");
    }
    // Unlike getUnbilledComponents, no status filter applies here, so active books in any state
    // can be moved.
    List<SecurityBook> faujiBooks = securityBookRepository
        .findByCodeInAndIsActiveIsTrue(componentRequestDTO.getComponentCodes());

    if (CollectionUtils.isEmpty(faujiBooks)) {
      throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No Security Books found for provided codes.");
    }
    changeStatusAndBillingFlag(faujiBooks, componentRequestDTO);
    return Boolean.TRUE;
  }


  /**
   * Shared update path for both public methods: each book gets the requested status and/or billing
   * flag, and the whole list is written back with one saveAll.
   */
  private void changeStatusAndBillingFlag(List<SecurityBook> securityBooks,
      ComponentRequestDTO componentRequestDTO) {

    if (CollectionUtils.isEmpty(securityBooks)) {
      return;
    }

    // recordStatusTransition receives the books before their status field is changed below, so it
    // still sees each book's current status alongside the target status.
    if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
      securityBookService
          .recordStatusTransition(securityBooks, componentRequestDTO.getToStatus(),
              null);
    }

    securityBooks.forEach(
        securityBook -> {
          if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
            securityBook.setStatus(componentRequestDTO.getToStatus());
          }
          if (Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
            securityBook.setBillingFlag(
                componentRequestDTO.getToBillingFlag());
          }
        });
    // Saves even when only the billing flag changed; this runs inside the @Transactional public
    // caller.
    securityBookRepository.saveAll(securityBooks);
  }


  /**
   * Maps each book one-to-one into an EstimateComponentDTO. The billing OU charge mapping, its
   * billing term and the billing address detail must be non-null on every book, or the chained
   * getters throw NullPointerException.
   */
  private List<EstimateComponentDTO> convert(List<SecurityBook> securityBooks) {
    List<EstimateComponentDTO> estimateComponentDTOs = new ArrayList<>();
    if (CollectionUtils.isEmpty(securityBooks)) {
      return estimateComponentDTOs;
    }
    securityBooks.forEach(securityBook -> {
      // componentDate is the start of day that DurationUtils derives from the book's dateId, and
      // the charge set is copied into a new ArrayList so the inherited convertCharges receives a
      // List.
      EstimateComponentDTO estimateComponentDTO = EstimateComponentDTO
          .builder()
          .componentCode(securityBook.getCode()).amount(securityBook.getTotalCharges())
          .expenseType(ExpenseType.SECURITY.name()).vendorCode(
              securityBook.getManpowerBillingOuChargeMapping().getManpowerBillingTerm()
                  .getVendorCode())
          .contractCode(
              securityBook.getManpowerBillingOuChargeMapping().getManpowerBillingTerm()
                  .getContractCode())
          .componentDate(DurationUtils.getStartOfDayFromDateId(securityBook.getDateId()))
          .dortavikStateCode(securityBook.getBillingAddressDetail().getDortavikStateCode())
          .vendorStateCode(securityBook.getBillingAddressDetail().getVendorStateCode())
          .dortavikAddressCode(securityBook.getBillingAddressDetail().getDortavikAddressCode())
          .vendorAddressCode(securityBook.getBillingAddressDetail().getVendorAddressCode())
          .componentChargeDTOs(convertCharges(new ArrayList<>(securityBook.getSecurityBookCharges())))
          .build();
      estimateComponentDTOs.add(estimateComponentDTO);
    });

    return estimateComponentDTOs;
  }

  /**
   * The left join keeps a book with no SecurityBookCharge as a single row with null charge fields,
   * while a book with three charges yields three helper rows sharing the book columns. The query
   * does not filter on status or active flag, and the codes are bound as the :codes parameter
   * rather than formatted into the query text.
   */
  @Override
  public Collection<EstimateComponentHelper> createQueryAndFetchComponentBulk(
      ExpenseType expenseType, List<String> componentCodes) {
    return commonDao.fetchUnBilledComponentsBulkReadOnly(
        String.format(
            "Select new com.dortavik.expense.billing.helper.dto.EstimateComponentHelper( "
                + "       eb.code,"
                + "       eb.totalCharges,"
                + "       %s,"
                + "       %s,"
                + "       %s,"
                + "       eb.billingAddressDetail.dortavikStateCode,"
                + "       eb.billingAddressDetail.vendorStateCode,"
                + "       eb.billingAddressDetail.dortavikAddressCode,"
                + "       eb.billingAddressDetail.vendorAddressCode,"
                + "       ebc.chargeType,"
                + "       ebc.isFixedCharge,"
                + "       ebc.chargeAmount )  From"
                + " %s eb "
                + "Left Join %s ebc ON %s = eb "
                + "Where eb.code IN :codes ",
            "eb.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode",
            "eb.manpowerBillingOuChargeMapping.manpowerBillingTerm.contractCode", "eb.dateId",
            SecurityBook.class.getSimpleName(),
            "SecurityBookCharge",
            "ebc.securityBook"
        ),
        componentCodes
    );
  }
}
