/*
 * Routes expense-book operations to the ExpenseHandler that the registry returns for each expense
 * type, and adds logic shared across types. That shared logic covers contract events dispatched by
 * status, filtered listings and status summaries, billing-address checks against VMS, and
 * adjustment charges with an automatic offset and change logs. The class keeps no mutable state,
 * only injected collaborators. Posting adjustments follows a fixed order: the two-argument
 * postAdjustmentCharges validates the book and amounts, the three-argument overload adds the
 * charges and saves change logs, then the book is saved. accumulateCharge may call that same
 * overload to post an offset, and it only sets the book's total without saving it.
 */
package com.dortavik.expense.billing.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.OuDetailDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.dto.rent.BookAdjustmentChargeDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseHandler;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.VendorAddressIdentifierDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExpenseServiceImpl implements ExpenseService {

  private static final Logger log = LoggerFactory.getLogger(ExpenseServiceImpl.class);

  @Autowired
  private ICacheFactory cacheFactory;
  @Autowired
  private VMSServiceClient vmsServiceClient;
  @Autowired
  private BillingAddressDetailService billingAddressDetailService;
  @Autowired
  private ChangeLogService changeLogService;

  @Autowired
  private ExpenseHandlerRegistry expenseHandlerRegistry;

  @Transactional
  @Override
  public void handleContractEvent(VendorContractDTO vendorContractDTO) {

    // The handler is chosen by the contract's own expense type, so one entry point serves every
    // expense type.
    final ExpenseHandler expenseHandler =
        expenseHandlerRegistry.getExpenseHandler(vendorContractDTO.getExpenseType());

    // Only ACTIVE, EXPIRED and DISCARDED reach the handler; any other status falls to default and
    // is ignored. A null status would throw NullPointerException from the enum switch.
    switch (vendorContractDTO.getStatus()) {
      case ACTIVE:
        expenseHandler.handleContractActivationEvent(vendorContractDTO);
        break;
      case EXPIRED:
        expenseHandler.handleContractExpirationEvent(vendorContractDTO);
        break;
      case DISCARDED:
        expenseHandler.handleContractDiscardEvent(vendorContractDTO);
        break;
      default:
        break;
    }
  }

  @Transactional
  @Override
  public PaginatedResponse<ExpenseBookLiteDTO> getByFilter(final ExpenseType expenseType,
      final ExpenseBookFilterDTO expenseBookFilterDTO,
      final Integer pageNumber, final Integer pageSize) {

    validateFilters(expenseBookFilterDTO);

    // Pages start at 1, so 0 or -3 becomes 1. Both Integer arguments are unboxed here and in the
    // next line, so null throws.
    final Integer page = pageNumber < 1 ? 1 : pageNumber;
    // Size is capped at 100 and negatives also become 100: 150 gives 100 and -1 gives 100, while 0
    // passes through unchanged.
    final Integer size = pageSize > 100 || pageSize < 0 ? 100 : pageSize;

    // The caller's filter object is changed in place, so the expense type set here remains on it
    // after the call.
    expenseBookFilterDTO.setExpenseType(expenseType);
    final PaginatedResponse<ExpenseBookLiteDTO> booksByFilter =
        expenseHandlerRegistry.getExpenseHandler(expenseType)
            .getBooksByFilter(expenseBookFilterDTO, page, size);

    // Vendor names come from the cache by vendor code for each row on the page. A null or empty
    // name leaves whatever the handler put in the row.
    booksByFilter.getContent().forEach(expenseBookLiteDTO -> {
      final String vendorName = cacheFactory.getVendorNameByCode(expenseBookLiteDTO.getVendorCode());
      if (StringUtils.isNotEmpty(vendorName)) {
        expenseBookLiteDTO.setVendorName(vendorName);
      }
    });

    return booksByFilter;
  }

  @Transactional
  @Override
  public Map<String, ExpenseBookSummaryDTO> getSummaryByFilter(final ExpenseType expenseType, final
  ExpenseBookFilterDTO expenseBookFilterDTO) {

    validateFilters(expenseBookFilterDTO);

    // Statuses are cleared so the summary spans every status the handler reports, whatever the
    // caller asked for. This also changes the caller's filter object.
    expenseBookFilterDTO.setStatuses(null);
    expenseBookFilterDTO.setExpenseType(expenseType);

    final Map<BookStatus, ExpenseBookSummaryDTO> summaryDTOMap =
        expenseHandlerRegistry.getExpenseHandler(expenseType).getSummaryByFilter
            (expenseBookFilterDTO);

    // Running total across all status entries, built while each entry is copied into the result
    // under its enum name.
    final ExpenseBookSummaryDTO collectedSummary =
        ExpenseBookSummaryDTO.builder().count(0L).amount(BigDecimal.ZERO).build();
    final Map<String, ExpenseBookSummaryDTO> finalMap = new HashMap<>();

    summaryDTOMap.forEach((key, value) -> {

      // Example: DATA_MISSING with count 2 and amount 100 plus BILLED with count 3 and amount 50
      // gives TOTAL count 5 and amount 150. Amounts are added through CommonUtils.addNullSafe.
      collectedSummary.setCount(collectedSummary.getCount() + value.getCount());
      collectedSummary.setAmount(
          CommonUtils.addNullSafe(collectedSummary.getAmount(), value.getAmount()));
      finalMap.put(key.name(), value);
    });

    // TOTAL is put only after the loop, so it holds the sum over every status entry returned.
    finalMap.put("TOTAL", collectedSummary);

    return finalMap;
  }

  @Transactional
  @Override
  public List<EntityActionLedgerDTO> getActionLogs(String bookCode, ExpenseType expenseType) {
    // The peek step mutates each ledger entry, adding display names for its from and to states
    // before the list is collected.
    return expenseHandlerRegistry.getExpenseHandler(expenseType).getActionLogs(bookCode).stream()
        .peek(entityActionLedgerDTO -> {
          // Blank codes are skipped. A non-blank code that is not a BookStatus name makes valueOf
          // throw IllegalArgumentException, which fails the whole call.
          if (StringUtils.isNotBlank(entityActionLedgerDTO.getFromStateCode())) {
            entityActionLedgerDTO
                .setFromStateName(BookStatus.valueOf(entityActionLedgerDTO.getFromStateCode())
                    .getDisplayName());
          }
          if (StringUtils.isNotBlank(entityActionLedgerDTO.getToStateCode())) {
            entityActionLedgerDTO
                .setToStateName(BookStatus.valueOf(entityActionLedgerDTO.getToStateCode())
                    .getDisplayName());
          }
        }).collect(Collectors.toList());
  }

  @Override
  public Class<?> getContractDTODeserializationClass(ExpenseType expenseType) {
    return expenseHandlerRegistry.getExpenseHandler(expenseType)
        .getContractDTODeserializationClass();
  }

  @Transactional
  @Override
  public BookDetailSummaryDTO getSectionSummary(String bookCode, ExpenseType expenseType) {
    return expenseHandlerRegistry.getExpenseHandler(expenseType).getSectionSummary(bookCode);
  }

  @Transactional
  @Override
  public Map<String, String> getAdjustmentChargeReasonEnum(final ExpenseType expenseType) {
    return expenseHandlerRegistry.getExpenseHandler(expenseType)
        .getAdjustmentChargeReasonEnum(expenseType);
  }

  @Transactional
  @Override
  public void handleVendorSettingUpdateEvent(ExpenseType expenseType,
      VendorSettingDTO vendorSettingDTO) {
    expenseHandlerRegistry.getExpenseHandler(expenseType)
        .handleVendorSettingUpdateEvent(vendorSettingDTO);
  }

  /**
   * Only the created-from and created-to bounds are mandatory; both must be non-null or the
   * listing and summary calls stop here.
   */
  private void validateFilters(final ExpenseBookFilterDTO filterDTO) {
    if (filterDTO.getCreatedFrom() == null || filterDTO.getCreatedTo() == null) {
      throw new ExpenseBillingException("mandatory filters are missing.");
    }
  }

  @Transactional
  @Override
  public void postBillingAddressDetail(ExpenseType expenseType,
      BillingAddressDetailDTO billingAddressDetailDTO) {

    // This runs before the book and vendor-address checks below, so it is called even when those
    // checks later throw.
    BillingAddressDetail billingAddressDetail =
        billingAddressDetailService.getOrCreateIfNotFound(billingAddressDetailDTO);

    final ExpenseBook expenseBook = expenseHandlerRegistry.getExpenseHandler(expenseType)
        .getBookByCode(expenseType, billingAddressDetailDTO.getBookCode());

    // Addresses can be attached only to non-orphan books in READY_FOR_BILLING or DATA_MISSING, a
    // narrower set than adjustmentApplicableStatus.
    if (expenseBook.getIsOrphan() || !Arrays
        .asList(BookStatus.READY_FOR_BILLING, BookStatus.DATA_MISSING)
        .contains(expenseBook.getStatus())) {
      throw new ExpenseBillingException("Invalid " + expenseType.getName() + " book");
    }

    /**
     * validate state of  vendorAddressCode
     */
    Response<List<VendorAddressIdentifierDTO>> response = null;
    // The VMS lookup sends the SSO token from the cache as a Bearer token, with one identifier
    // made of the vendor code and vendor state code. Any exception is logged and swallowed,
    // leaving response null.
    try {
      response = vmsServiceClient.getBillingAddress("Bearer " + cacheFactory.getSsoToken(),
          expenseType, Sets.newHashSet(
              VendorAddressIdentifierDTO.builder().vendorCode(billingAddressDetailDTO.getVendorCode
                  ())
                  .stateCode(billingAddressDetailDTO.getVendorStateCode()).build()));
      log.info(" got response {} from vms ", response);
    } catch (Exception e) {
      log.error("Could not get billing address from VMS");
    }

    // Accepted only if at least one returned entry lists the requested vendor address code among
    // its address identifiers. A null response, including one from the failed call above, ends as
    // "Invalid vendor address".
    if (response == null || response.getResponse() == null || response.getResponse()
        .stream().noneMatch(dto -> CollectionUtils.isNotEmpty(dto.getAddressIdentifiers())
            && dto.getAddressIdentifiers()
            .contains(billingAddressDetailDTO.getVendorAddressCode()))) {
      throw new ExpenseBillingException("Invalid vendor address");
    }

    // The detail is attached only after both checks pass, and it is persisted through the
    // handler's prePersistAndSaveBook.
    expenseBook.setBillingAddressDetail(billingAddressDetail);

    //save expense book
    expenseHandlerRegistry.getExpenseHandler(expenseType)
        .prePersistAndSaveBook(expenseType, expenseBook);
  }

  /**
   * Statuses that allow adjustments. This set is wider than the billing-address rule: it adds
   * BILLING_IN_PROGRESS and BILLED. A new list is built on each call.
   */
  private List<BookStatus> adjustmentApplicableStatus() {
    return Arrays
        .asList(BookStatus.READY_FOR_BILLING, BookStatus.DATA_MISSING, BookStatus.BILLING_IN_PROGRESS,
            BookStatus.BILLED);
  }

  @Transactional
  @Override
  public void postAdjustmentCharges(final ExpenseType expenseType, AdjustmentChargeListDTO
      adjustmentChargeListDTO) {
    final ExpenseBook expenseBook = expenseHandlerRegistry.getExpenseHandler(expenseType)
        .getBookByCode(expenseType, adjustmentChargeListDTO.getBookCode());

    // The null check comes first, so a missing book gives "Invalid expense book" instead of a
    // NullPointerException on the status or orphan flag.
    if (expenseBook == null || !adjustmentApplicableStatus().contains(expenseBook.getStatus())
        || expenseBook.getIsOrphan()) {
      throw new ExpenseBillingException("Invalid expense book");
    }

    // Only an explicit TRUE billing flag blocks posting; null or false lets it continue.
    if (Boolean.TRUE.equals(expenseBook.getBillingFlag())) {
      throw new ExpenseBillingException(
          String.format("ExpenseBook[%s] is under the process of billing", expenseBook.getCode()));
    }

    adjustmentChargeListDTO.getAdjustmentChargeDTOS().forEach(bookAdjustmentChargeDTO -> {
      // compareTo treats 0.00 as zero too, so any request line whose value equals zero rejects the
      // whole request before anything is written.
      if (0 == BigDecimal.ZERO.compareTo(bookAdjustmentChargeDTO.getChargeAmount())) {
        throw new ExpenseBillingException("Adjustment charges should not be zero");
      }
    });

    final List<ExpenseBookCharge> charges = expenseHandlerRegistry.getExpenseHandler(expenseType)
        .getChargesByBook(expenseType, expenseBook);

    // fixedCharge sums charges flagged fixed, and totalCharge below sums every charge returned.
    // Neither sum filters on the active flag, unlike accumulateCharge.
    final BigDecimal fixedCharge = charges.stream()
        .filter(ExpenseBookCharge::getIsFixedCharge)
        .map(ExpenseBookCharge::getChargeAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add);

    final BigDecimal totalCharge = charges.stream()
        .map(ExpenseBookCharge::getChargeAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add);

    // The limits are checked by CommonUtils against fixed, total and requested sums, plus the
    // book's code and status.
    CommonUtils.validateAdjustmentChargePost(
        fixedCharge,
        totalCharge,
        adjustmentChargeListDTO.getAdjustmentChargeDTOS().stream()
            .map(BookAdjustmentChargeDTO::getChargeAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add),
        expenseBook.getCode(),
        expenseBook.getStatus());

    // Calls the three-argument overload on this instance directly, then saves the book once after
    // all charges are added.
    postAdjustmentCharges(expenseType, adjustmentChargeListDTO, expenseBook);

    //save expense book
    expenseHandlerRegistry.getExpenseHandler(expenseType)
        .prePersistAndSaveBook(expenseType, expenseBook);
  }

  @Transactional
  @Override
  public void postAdjustmentCharges(final ExpenseType expenseType, final AdjustmentChargeListDTO
      adjustmentChargeListDTO, final ExpenseBook expenseBook) {

    // Change logs are collected across the loop and the automated step, then saved in one saveAll
    // call at the end.
    final List<ChangeLog> changeLogs = new ArrayList<>();
    List<ExpenseBookCharge> charges = expenseHandlerRegistry.getExpenseHandler(expenseType)
        .getChargesByBook(expenseType, expenseBook);

    // Existing AUTOMATED_ADJUSTMENT charges are summed by charge type alone, with no fixed or
    // active filter.
    final BigDecimal autoAdjustmentCharge = charges
        .stream()
        .filter(charge -> AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name()
            .equals(charge.getChargeType()))
        .map(ExpenseBookCharge::getChargeAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add);

    final BigDecimal adjustmentTotal =
        adjustmentChargeListDTO.getAdjustmentChargeDTOS()
            .stream()
            .map(BookAdjustmentChargeDTO::getChargeAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add);

    //create charge
    adjustmentChargeListDTO.getAdjustmentChargeDTOS().forEach(adjustmentChargeDTO -> {

      // The old value is the sum of existing non-fixed charges with the same reason, taken from
      // the list fetched once above. Example: existing DAMAGE-type charges of 40 and 60 give an
      // old value of 100 for a new DAMAGE line.
      final BigDecimal oldValue = charges
          .stream()
          .filter(charge -> !charge.getIsFixedCharge() &&
              adjustmentChargeDTO.getReason().name().equals(charge.getChargeType()))
          .map(ExpenseBookCharge::getChargeAmount)
          .reduce(BigDecimal.ZERO, BigDecimal::add);

      // Each request line becomes its own new non-fixed charge with the request's amount, reason
      // name and remarks.
      expenseHandlerRegistry.getExpenseHandler(expenseType)
          .addChargeToBook(expenseType, expenseBook,
              buildAdjustmentCharge(expenseType, expenseBook,
                  adjustmentChargeDTO.getChargeAmount(),
                  adjustmentChargeDTO.getReason().name(),
                  adjustmentChargeDTO.getRemarks()));

      // The logged new value is the old value plus this line's amount, so 100 plus 25 is logged as
      // "100" to "125".
      changeLogs.add(
          buildChangeLogForAdjustmentCharge(
              expenseType,
              oldValue,
              adjustmentChargeDTO.getChargeAmount(),
              adjustmentChargeDTO.getReason(),
              expenseBook,
              Collections.singletonList(
                  ChangeLogComponent.builder()
                      .isFixedCharge(false)
                      .changeAmount(adjustmentChargeDTO.getChargeAmount())
                      .chargeType(adjustmentChargeDTO.getReason().name())
                      .build())));

    });

    //automated adjustment

    if (BigDecimal.ZERO.compareTo(autoAdjustmentCharge) < 0
        && adjustmentChargeListDTO.getAdjustmentChargeDTOS()
        .stream()
        .filter(bookAdjustmentChargeDTO -> bookAdjustmentChargeDTO.getReason()
            .equals(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT))
        .findAny()
        .orElse(null) == null) {

      // This branch runs only when the book already has a positive automated-adjustment sum and no
      // request line uses AUTOMATED_ADJUSTMENT. It reverses the smaller of that sum and the
      // request total. Example: automated sum 300 with a request total of 200 posts -200, and a
      // request total of 500 posts -300. A request total of -50 is also smaller than 300, so -50
      // is chosen and +50 is posted.
      final BigDecimal autoAdjustmentChange =
          adjustmentTotal.compareTo(autoAdjustmentCharge) > 0 ?
              autoAdjustmentCharge : adjustmentTotal;

      // The reversal is posted as a negative non-fixed AUTOMATED_ADJUSTMENT charge with no
      // remarks.
      expenseHandlerRegistry.getExpenseHandler(expenseType)
          .addChargeToBook(
              expenseType,
              expenseBook,
              buildAdjustmentCharge(expenseType, expenseBook,
                  autoAdjustmentChange.negate(), AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name(),
                  null));

      // The old value logged here is the reversal amount itself, not the existing automated sum,
      // so the log always reads from that amount to 0. Example: reversal 200 logs "200" to "0".
      changeLogs.add(
          buildChangeLogForAdjustmentCharge(
              expenseType,
              autoAdjustmentChange,
              autoAdjustmentChange.negate(),
              AdjustmentChargeReason.AUTOMATED_ADJUSTMENT,
              expenseBook,
              Collections.singletonList(
                  ChangeLogComponent.builder()
                      .isFixedCharge(false)
                      .changeAmount(autoAdjustmentChange.negate())
                      .chargeType(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name())
                      .build())));

    }

    changeLogService.saveAll(changeLogs);
  }

  @Override
  public void accumulateCharge(final ExpenseType expenseType, final ExpenseBook expenseBook) {

    final List<ExpenseBookCharge> bookCharges =
        expenseHandlerRegistry.getExpenseHandler(expenseType).getChargesByBook(expenseType,
            expenseBook);
    BigDecimal totalCharge = BigDecimal.ZERO;

    if (CollectionUtils.isNotEmpty(bookCharges)) {

      // Only active charges with non-null amounts count toward the book total.
      totalCharge = bookCharges.stream()
          .filter(BaseEntity::getActive)
          .map(ExpenseBookCharge::getChargeAmount)
          .filter(Objects::nonNull)
          .reduce(BigDecimal.ZERO, BigDecimal::add);

      // Only active, non-fixed charges typed AUTOMATED_ADJUSTMENT count as the existing automatic
      // offset.
      final BigDecimal autoAdjustmentCharge = bookCharges.stream()
          .filter(BaseEntity::getActive)
          .filter(charge -> !charge.getIsFixedCharge() && charge.getChargeType()
              .equals(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name()))
          .map(ExpenseBookCharge::getChargeAmount)
          .filter(Objects::nonNull)
          .reduce(BigDecimal.ZERO, BigDecimal::add);

      // Chooses one offset amount. A negative total is lifted to zero, for example total -80 gives
      // offset +80 and total 0. Otherwise an existing automated sum is cancelled: total 500 with
      // automated 120 gives offset -120 and total stays 500. Total 100 with automated 150 gives
      // offset -100 and total 0.
      BigDecimal autoAdjustment = BigDecimal.ZERO;

      if (totalCharge.compareTo(BigDecimal.ZERO) < 0) {

        autoAdjustment = totalCharge.negate();
        totalCharge = BigDecimal.ZERO;
      } else if (autoAdjustmentCharge.compareTo(BigDecimal.ZERO) != 0) {

        if (autoAdjustmentCharge.compareTo(totalCharge) < 0) {

          autoAdjustment = autoAdjustmentCharge.negate();
        } else {

          autoAdjustment = totalCharge.negate();
          totalCharge = BigDecimal.ZERO;
        }
      }

      if (autoAdjustment.compareTo(BigDecimal.ZERO) != 0) {

        // The offset is posted as one AUTOMATED_ADJUSTMENT line. Because the request carries that
        // reason, the overload skips its own automated branch and does not reverse this offset
        // again.
        postAdjustmentCharges(expenseType,
            AdjustmentChargeListDTO.builder()
                .adjustmentChargeDTOS(
                    Collections.singletonList(
                        BookAdjustmentChargeDTO.builder()
                            .reason(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT)
                            .chargeAmount(autoAdjustment)
                            .build()))
                .build(),
            expenseBook);
      }
    }

    // Books with no charges get zero. The book is only updated in memory here; saving is left to
    // the caller.
    expenseBook.setTotalCharges(totalCharge);

  }

  @Override
  public OuDetailDTO getOuDetail(final String ouCode) {
    // Delegates to the cache with no handler involved.
    return cacheFactory.getOuDetailsByCode(ouCode);
  }

  /**
   * A new charge is obtained from the handler for the book and always marked non-fixed. The reason
   * name becomes the charge type, and remarks may be null, as for automated charges.
   */
  private ExpenseBookCharge buildAdjustmentCharge(final ExpenseType expenseType, final
  ExpenseBook
      expenseBook, final BigDecimal amount, final String reason, final String remarks) {
    final ExpenseBookCharge expenseBookCharge =
        expenseHandlerRegistry.getExpenseHandler(expenseType).getNewCharge(expenseType, expenseBook);
    expenseBookCharge.setIsFixedCharge(false);
    expenseBookCharge.setRemarks(remarks);
    expenseBookCharge.setChargeAmount(amount);
    expenseBookCharge.setChargeType(reason);
    return expenseBookCharge;
  }

  /**
   * Builds one change log with a single detail entry named after the reason's formatted display
   * name. The old value and the old value plus the change are stored as BigDecimal strings, and
   * the book status is captured when the log is built.
   */
  private ChangeLog buildChangeLogForAdjustmentCharge(final ExpenseType expenseType,
      final BigDecimal oldValue,
      final BigDecimal chargeAmount,
      final AdjustmentChargeReason chargeType,
      final ExpenseBook expenseBook,
      final List<ChangeLogComponent> changeLogComponents) {
    return ChangeLog.builder()
        .expenseType(expenseType)
        .bookStatus(expenseBook.getStatus())
        .changeAmount(chargeAmount)
        .changeLogDetails(Lists.newArrayList(ChangeLogDetail.builder()
            .fieldName(chargeType.getFormattedDisplayName())
            .fieldOldValue(oldValue.toString())
            .fieldNewValue((oldValue.add(chargeAmount)).toString())
            .build()))
        .changeLogComponents(changeLogComponents)
        .bookCode(expenseBook.getCode())
        .build();
  }

}
