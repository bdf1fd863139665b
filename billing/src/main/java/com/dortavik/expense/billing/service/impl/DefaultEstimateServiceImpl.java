/*
 * Sends each estimate operation to one of several EstimateService beans chosen by expense type,
 * and does the shared book-status work itself. Unbilled-component lookups and bulk component
 * fetches go through getHandlerByExpense to a type-specific delegate. Status changes,
 * auto-invoicing marking and reset call CommonDao directly. markForAutoInvoicing takes a page of
 * READY_FOR_BILLING books, moves them to BILLING_IN_PROGRESS and records the transition, and
 * resetAutoInvoicing puts books back to READY_FOR_BILLING. Status changes made through
 * changeComponentStatusAndBillingFlag also record a transition and then run the approval
 * provision.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.dao.CommonDao;
import com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO.ComponentChargeDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.helper.dto.EstimateComponentHelper;
import com.dortavik.expense.billing.service.EstimateService;
import com.dortavik.expense.billing.service.provision.ProvisionService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DefaultEstimateServiceImpl implements EstimateService {

  private static final Logger log = LoggerFactory.getLogger(DefaultEstimateServiceImpl.class);

  /**
   * Each delegate is injected by bean qualifier because several EstimateService beans exist, and
   * this class, also an EstimateService service, is one of them.
   */
  @Autowired
  @Qualifier("rentEstimateServiceImpl")
  private EstimateService rentEstimateServiceImpl;

  @Autowired
  @Qualifier("faujiEstimateServiceImpl")
  private EstimateService faujiEstimateServiceImpl;

  @Autowired
  @Qualifier("securityEstimateServiceImpl")
  private EstimateService securityEstimateServiceImpl;

  @Autowired
  @Qualifier("housekeepingEstimateServiceImpl")
  private EstimateService housekeepingEstimateServiceImpl;

  @Autowired
  @Qualifier("partnerEstimateServiceImpl")
  private EstimateService partnerEstimateServiceImpl;

  /**
   * Used directly, with no delegate, for bulk book updates, status transition records and paging
   * through books.
   */
  @Autowired
  private CommonDao commonDao;

  @Autowired
  private EntityApprovalService entityApprovalService;

  @Autowired
  @Qualifier("rlhFeederEstimateService")
  private EstimateService rlhFeederEstimateService;

  /**
   * Called only after a status change in changeComponentStatusAndBillingFlag.
   */
  @Autowired
  private ProvisionService provisionService;

  /**
   * The five rent types share one delegate, and BP and RP share another. Any type not listed fails
   * with a bad-request ExpenseBillingException rather than returning null, so callers never get a
   * null handler. A null expenseType throws NullPointerException from the switch itself.
   */
  private EstimateService getHandlerByExpense(final ExpenseType expenseType) {
    switch (expenseType) {
      case OFFICE_RENT:
      case PARKING_RENT:
      case MAINTENANCE_RENT:
      case EQUIPMENT_RENT:
      case RESIDENTIAL_RENT:
        return rentEstimateServiceImpl;
      case FAUJI:
        return faujiEstimateServiceImpl;
      case SECURITY:
        return securityEstimateServiceImpl;
      case HOUSEKEEPING:
        return housekeepingEstimateServiceImpl;
      case BP:
      case RP:
        return partnerEstimateServiceImpl;
      case RLH_FEEDER:
        return rlhFeederEstimateService;
      default:
        throw new ExpenseBillingException(
            ResponseStatus.BAD_REQUEST.getErrorCode(), "Unsupported Operation");
    }
  }

  @Override
  @Transactional
  public List<EstimateComponentDTO> getUnbilledComponents(
      final ExpenseType expenseType, final ComponentRequestDTO componentRequestDTO) {

    // The same expenseType is passed on so that one delegate, such as the rent one, can tell apart
    // the types it serves.
    return getHandlerByExpense(expenseType)
        .getUnbilledComponents(expenseType, componentRequestDTO);
  }

  @Override
  @Transactional(readOnly = true)
  public Collection<EstimateComponentDTO> fetchUnbilledComponentsAuto(
      final ExpenseType expenseType, final ComponentRequestDTO componentRequestDTO) {
    log.info("fetch unbilled components auto expense: {}\ncomponents: {}",
        expenseType, componentRequestDTO);
    // A null or empty code list returns an empty list at once, without reaching any delegate or
    // the database.
    if (CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
      return Collections.emptyList();
    }
    // Rows are fetched through this class's own createQueryAndFetchComponentBulk, and so through
    // the type's delegate, then CommonUtils.convert builds the returned collection for that
    // expense type.
    return CommonUtils.convert(expenseType,
        createQueryAndFetchComponentBulk(expenseType, componentRequestDTO.getComponentCodes()));
  }

  @Override
  @Transactional
  public Boolean changeComponentStatusAndBillingFlag(final ExpenseType expenseType,
      final ComponentRequestDTO componentRequestDTO) {
      // The change flags are tri-state. An explicit FALSE passes null in place of toStatus or
      // toBillingFlag, while TRUE or null passes the requested value through. The fourth argument
      // is null and the id list is empty, so the books are named only by component code here,
      // whereas markForAutoInvoicing names them by id.
      Integer updatedRecord = commonDao.bulkUpdateBooks(expenseType,
        Boolean.FALSE.equals(componentRequestDTO.getChangeStatus()) ? null :
                componentRequestDTO.getToStatus(),
        Boolean.FALSE.equals(componentRequestDTO.getChangeBillingFlag()) ? null :
                componentRequestDTO.getToBillingFlag(),
        null,
        Collections.emptyList(), componentRequestDTO.getComponentCodes());
    log.info("updated records: {}, expenseType: {}",
        updatedRecord, expenseType);

    // The transition is recorded when changeStatus is TRUE, or when it is null and a toStatus is
    // given. For example, changeStatus=null with toStatus=X records X, but changeStatus=FALSE
    // skips recording even if toStatus is set, matching the null status passed to bulkUpdateBooks
    // above.
    if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())
        || (componentRequestDTO.getChangeStatus() == null
            && componentRequestDTO.getToStatus() != null)) {
      commonDao.recordStatusTransition(expenseType, componentRequestDTO.getComponentCodes(),
          componentRequestDTO.getToStatus(), null);
      // Runs in the same transaction as the bulk update and the transition record, so a runtime
      // exception here also rolls those back under Spring's default rules.
      provisionService.estimateApprovalProvision(expenseType, componentRequestDTO);
    }

    // The result is TRUE on every path that returns; failures reach the caller only as exceptions.
    return Boolean.TRUE;
  }

  @Override
  @Transactional
  public AutoInvoiceRequestDTO markForAutoInvoicing(final ExpenseType expenseType,
      final ExpenseBookFilterDTO expenseBookFilterDTO, final Long lastSeenId, final int size) {
    log.info("auto invoicing request expense: {}\nlastSeenId: {}\nfilter: {}\nsize:{}",
      expenseType, lastSeenId, expenseBookFilterDTO, size);

    // Fetches at most size books in READY_FOR_BILLING that match the filter, with lastSeenId
    // giving the page position.
    List<AutoInvoiceRequestDTO.IdCodePair> books = commonDao
        .getBookEntities(expenseType, expenseBookFilterDTO, BookStatus.READY_FOR_BILLING,
            lastSeenId, size);

    AutoInvoiceRequestDTO dto = new AutoInvoiceRequestDTO();
    // An empty page returns a DTO with an empty pairs list, not null. Otherwise the page is moved
    // to BILLING_IN_PROGRESS with both boolean flags set TRUE, the rows chosen by their ids.
    if (CollectionUtils.isEmpty(books)) {
      dto.setPairs(Collections.emptyList());
      return dto;
    }

    // move the fetched books to billing in progress
    Integer updatedRecord = commonDao.bulkUpdateBooks(expenseType,
            BookStatus.BILLING_IN_PROGRESS, Boolean.TRUE, Boolean.TRUE,
            books.stream().map(AutoInvoiceRequestDTO.IdCodePair::getId).collect(Collectors.toList()),
            Collections.emptyList());

    log.info("number of record updated: {}, expenseType: {}, filter: {}",
      updatedRecord, expenseType, expenseBookFilterDTO);

    // The update above chose rows by id, while the transition is recorded by code. Both lists come
    // from the same page, so they cover the same books.
    commonDao.recordStatusTransition(expenseType,
        books.stream().map(AutoInvoiceRequestDTO.IdCodePair::getCode).collect(Collectors.toList()),
          BookStatus.BILLING_IN_PROGRESS, null);

    // New IdCodePair objects are built from each fetched pair, so the returned DTO does not hold
    // the DAO's list elements.
    dto.setPairs(books.stream()
        .map(d -> new AutoInvoiceRequestDTO.IdCodePair(d.getId(), d.getCode()))
        .collect(Collectors.toList()));
    return dto;
  }

  @Override
  @Transactional
  public Integer resetAutoInvoicing(ExpenseType expenseType, List<String> componentCodes) {
    // Returns the books to READY_FOR_BILLING, the status markForAutoInvoicing reads from, so a
    // later call can pick them up again. The Integer returned is whatever the DAO reports.
    return commonDao.resetAutoInvoicing(expenseType, componentCodes, Boolean.FALSE,
        BookStatus.READY_FOR_BILLING, Boolean.FALSE);
  }

  /**
   * Copies each charge's type, fixed-charge flag and amount into a ComponentChargeDTO, keeping
   * input order. Null or empty input gives a new empty mutable list.
   */
  protected List<ComponentChargeDTO> convertCharges(
      List<? extends ExpenseBookCharge> expenseBookCharges) {

    List<ComponentChargeDTO> componentChargeDTOs = new ArrayList<>();

    if (CollectionUtils.isEmpty(expenseBookCharges)) {
      return componentChargeDTOs;
    }

    expenseBookCharges.forEach(expenseBookCharge -> {
      ComponentChargeDTO componentChargeDTO = ComponentChargeDTO.builder()
          .type(expenseBookCharge.getChargeType())
          .isFixedCharge(expenseBookCharge.getIsFixedCharge())
          .amount(expenseBookCharge.getChargeAmount()).build();
      componentChargeDTOs.add(componentChargeDTO);
    });

    return componentChargeDTOs;
  }

  /**
   * Passes straight to the type's delegate, so an unsupported type fails with the same bad-request
   * exception as the other delegated calls.
   */
  @Override public Collection<EstimateComponentHelper> createQueryAndFetchComponentBulk(
      ExpenseType expenseType, final List<String> componentCodes) {
    return getHandlerByExpense(expenseType).createQueryAndFetchComponentBulk(expenseType, componentCodes);
  }
}
