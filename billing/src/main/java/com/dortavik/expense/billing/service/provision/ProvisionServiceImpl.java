/*
 * Keeps one active provision record per reference, month and expense type, and rebalances it when
 * books, approvals, manual entries or change-log totals change one of its amounts. Each entry
 * point finds or creates the month's record, seeding the opening balance from the previous month's
 * closing balance, updates one amount field, then recalculates the closing balance, which cascades
 * through each consecutive later month that already has a record. Approval paths also write
 * estimate log entries to a separate log repository. Several entry points act only when the
 * expense type is in Constants.PROVISION_EXPENSES.
 */
package com.dortavik.expense.billing.service.provision;

import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.ExpenseInvoicingClient;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.provision.NoteApprovalProvisionDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionFilterLineDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionFilterRequestDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mongo.ProvisionEstimateLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.provision.Provision;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.repository.mongo.ProvisionEstimateLogRepository;
import com.dortavik.expense.billing.repository.mysql.provision.ProvisionRepository;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.expense.billing.utils.RoleUtils;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ProvisionServiceImpl implements ProvisionService {

  /**
   * Every lookup by reference in this class is restricted to active records.
   */
  private final ProvisionRepository provisionRepository;
  /**
   * Resolves the per-expense-type handler that supplies book totals and turns book codes into
   * provision references and day ids.
   */
  private final ExpenseHandlerRegistry expenseHandlerRegistry;
  private final ExpenseInvoicingClient expenseInvoicingClient;
  private final ProvisionEstimateLogRepository provisionEstimateLogRepository;
  private final ICacheFactory cacheFactory;
  private final ChangeLogService changeLogService;

  /**
   * Rebuilds the books amount for each reference the handler reports up to the given month's end;
   * references without a summary row keep their stored books amount.
   */
  @Override
  @Transactional
  public void monthEndBooksProvision(Integer month, ExpenseType expenseType) {
    if (Constants.PROVISION_EXPENSES.contains(expenseType)) {
      // A zero start means the handler totals books from the epoch up to month end, not only this
      // month's books.
      Long monthStart = 0L;
      Long monthEnd = DurationUtils.getEndOfMonthFromMonthId(month).getMillis();
      List<ProvisionSummaryDTO> provisionSummaryDTOS =
          expenseHandlerRegistry.getExpenseHandler(expenseType).getBookProvisionAmount(
              monthStart, monthEnd, expenseType);
      // When nothing is reported, nothing is written and existing records are not zeroed.
      if (CollectionUtils.isEmpty(provisionSummaryDTOS)) {
        return;
      }

      List<Provision> provisionList =
          provisionRepository.findByReferenceInAndMonthSinceEpochAndExpenseTypeAndIsActiveIsTrue(
              provisionSummaryDTOS.stream().map(ProvisionSummaryDTO::getReference)
                  .collect(Collectors.toList()), month, expenseType);

      // Collectors.toMap throws IllegalStateException if two active records share a reference for
      // this month and type.
      Map<String, Provision> referenceProvisionMap =
          provisionList.stream().collect(Collectors.toMap(Provision::getReference, Function.identity()));

      List<Provision> updatedProvisions = new ArrayList<>(0);
      provisionSummaryDTOS.forEach(provisionSummaryDTO -> {
        Provision provision = referenceProvisionMap.get(provisionSummaryDTO.getReference());
        if (provision == null) {
          provision = createEmptyProvision(month, expenseType, provisionSummaryDTO.getReference(),
              getOpeningBalance(provisionSummaryDTO.getReference(), month, expenseType));
        }
        // Overwrites rather than adds, so rerunning for the same month gives the same books
        // amount; a null total becomes zero.
        provision.setProvisionBooksAmount(Optional.ofNullable(provisionSummaryDTO.getTotalAmount()).orElse(BigDecimal.ZERO));
        calculateAndUpdateClosingBalance(provision);
        updatedProvisions.add(provision);
      });
      // Later-month records touched by the cascade were already saved inside
      // calculateAndUpdateClosingBalance.
      provisionRepository.saveAll(updatedProvisions);
    }
  }

  /**
   * Adds the amount to the month's running estimate, so repeated calls accumulate; the approval
   * methods below call it for each out-of-month item.
   */
  @Override
  public void estimateApprovalProvision(Integer month, ExpenseType expenseType, String reference,
                                        BigDecimal amount) {
    log.info("Processing event entity - {}, expenseType - {}", reference, expenseType);

    Provision provision =
        provisionRepository.findByReferenceAndMonthSinceEpochAndExpenseTypeAndIsActiveIsTrue(
            reference, month, expenseType);

    if (provision == null) {
      provision = createEmptyProvision(month, expenseType, reference,
          getOpeningBalance(reference, month, expenseType));
    }
    // New records start with a zero estimate, so the addition has a value to start from.
    provision.setEstimateAmount(provision.getEstimateAmount().add(amount));
    calculateAndUpdateClosingBalance(provision);
    provisionRepository.save(provision);
  }

  /**
   * Same find-or-create and cascade as estimateApprovalProvision, but accumulates into the manual
   * amount.
   */
  @Override
  public void manualProvision(Integer month, ExpenseType expenseType, String reference,
                              BigDecimal amount) {
    log.info("Processing event entity - {}, expenseType - {}", reference, expenseType);

    Provision provision =
        provisionRepository.findByReferenceAndMonthSinceEpochAndExpenseTypeAndIsActiveIsTrue(
            reference, month, expenseType);

    if (provision == null) {
      provision = createEmptyProvision(month, expenseType, reference,
          getOpeningBalance(reference, month, expenseType));
    }
    provision.setManualProvisionAmount(provision.getManualProvisionAmount().add(amount));
    calculateAndUpdateClosingBalance(provision);
    provisionRepository.save(provision);
  }


  @Override
  public PaginatedResponse<ProvisionFilterLineDTO> provisionFilter(ProvisionFilterRequestDTO provisionFilterRequestDTO, int page, int size) {
    Long month = provisionFilterRequestDTO.getDateRange();
    List<ExpenseType> expenseType = provisionFilterRequestDTO.getExpenseTypes();
    List<ExpenseType> authorizedExpenses = RoleUtils.getProvisionExpenses();
    List<ExpenseType> filteredExpenses;
    // Requested types are intersected with the caller's authorized types; if either list is empty,
    // the authorized list is used as is. Example: authorized [A, B] and requested [B, C] give [B];
    // requested [] gives [A, B].
    if (!CollectionUtils.isEmpty(authorizedExpenses) && !CollectionUtils.isEmpty(expenseType))
      filteredExpenses = expenseType.stream().filter(authorizedExpenses::contains).collect(Collectors.toList());
    else filteredExpenses = authorizedExpenses;
    // The date range is a single millisecond timestamp, reduced here to its month id.
    Integer monthCount = DurationUtils.getMonthLocalEpoch(month);
    // PageRequest.of rejects a negative index or a size below one, so page must be at least 1.
    Pageable pageable = PageRequest.of(page - 1, size);
    Page<Provision> provisions = provisionRepository.findByMonthSinceEpochAndExpenseTypeIn(monthCount, filteredExpenses, pageable);
    // The total comes from the page query; the page echoed back stays one-based.
    return new PaginatedResponse<>(provisions.getContent().stream().map(this::convert).collect(Collectors.toList()), provisions.getTotalElements(), page, size);
  }

  /**
   * Acts only on a transition to BILLED for a provision expense type; the component code map is
   * passed on as book codes.
   */
  @Override
  @Transactional
  public void estimateApprovalProvision(ExpenseType expenseType, ComponentRequestDTO componentRequestDTO) {
    //Should be approved bill
    if (!BookStatus.BILLED.equals(componentRequestDTO.getToStatus()) || !Constants.PROVISION_EXPENSES.contains(expenseType)) {
      log.info("Condition for estimate approval provision not satisfied");
      return;
    }
    if (MapUtils.isNotEmpty(componentRequestDTO.getComponentCodeToAmount()))
      approvalProvision(expenseType, componentRequestDTO.getComponentCodeToAmount());
  }

  @Override
  @Transactional
  public void approvalProvision(ExpenseType expenseType, Map<String, BigDecimal>bookCodeToAmount) {
    if (Constants.PROVISION_EXPENSES.contains(expenseType)) {
      // The month comes from the current clock, not from the books; its first and last day ids
      // decide which books count as outside it.
      Integer month = DurationUtils.getMonthLocalEpoch(DateTime.now().getMillis());
      Integer monthStartDayId = DurationUtils.getDaysLocalEpoch(DurationUtils.getStartOfMonthFromMonthId(month).getMillis());
      Integer monthEndDayId = DurationUtils.getDaysLocalEpoch(DurationUtils.getEndOfMonthFromMonthId(month).getMillis());
      List<ProvisionEstimateLog> provisionEstimateLogs = new ArrayList<>(0);
      bookCodeToAmount.forEach((bookCode, amount) -> {
        // Every book gets a log entry whatever its date.
        ProvisionEstimateLog provisionEstimateLog = ProvisionEstimateLog.builder().amount(amount).bookCode(bookCode).
                expenseType(expenseType).build();
        provisionEstimateLogs.add(provisionEstimateLog);
        String reference = expenseHandlerRegistry.getExpenseHandler(expenseType).getProvisionCodeFromBookCode(bookCode);
        // Integer.valueOf throws NumberFormatException if the handler's day id is not numeric,
        // which stops processing the rest of the map.
        Integer dateId = Integer.valueOf(expenseHandlerRegistry.getExpenseHandler(expenseType).getDateIdFromBookCode(bookCode));
        // Books dated within the current month are skipped; a book dated in an earlier month has a
        // dateId below monthStartDayId, so its amount is added to the current month's estimate for
        // its reference.
        if (dateId < monthStartDayId || dateId > monthEndDayId)
          estimateApprovalProvision(month, expenseType, reference, amount);
      });
      provisionEstimateLogRepository.saveAll(provisionEstimateLogs);
    } else {
      log.info("Expense type not eligible for provision");
    }
  }

  @Override
  @Transactional
  public void noteApprovalProvisionBulk(List<NoteApprovalProvisionDTO> noteApprovalProvisionDTOList) {
    List<ProvisionEstimateLog> provisionEstimateLogs = new ArrayList<>(0);
    // Notes of other expense types, and notes whose change log is not found, are skipped without
    // logging.
    noteApprovalProvisionDTOList.forEach(noteApprovalProvisionDTO -> {
      ExpenseType expenseType = noteApprovalProvisionDTO.getExpenseType();
      if (Constants.PROVISION_EXPENSES.contains(expenseType)) {
        String reference =
            expenseHandlerRegistry.getExpenseHandler(expenseType).getProvisionCodeFromBookCode(
                noteApprovalProvisionDTO.getBookCode());
        Optional<ChangeLog> changeLog = changeLogService.getChangeLog(noteApprovalProvisionDTO.getChangeLogId());
        if (changeLog.isPresent()) {
          Integer month = DurationUtils.getMonthLocalEpoch(DateTime.now().getMillis());
          Integer monthStartDayId = DurationUtils.getDaysLocalEpoch(DurationUtils.getStartOfMonthFromMonthId(month).getMillis());
          Integer monthEndDayId = DurationUtils.getDaysLocalEpoch(DurationUtils.getEndOfMonthFromMonthId(month).getMillis());
          Integer dateId = DurationUtils.getDaysLocalEpoch(changeLog.get().getCreatedTimestamp());
          // Unlike approvalProvision, a log entry is written only when the change log's creation
          // day falls outside the current month.
          if (dateId < monthStartDayId || dateId > monthEndDayId) {
            ProvisionEstimateLog provisionEstimateLog = ProvisionEstimateLog.builder().amount(noteApprovalProvisionDTO.getTotalAmount()).bookCode(noteApprovalProvisionDTO.getBookCode()).expenseType(expenseType).build();
            provisionEstimateLogs.add(provisionEstimateLog);
            estimateApprovalProvision(month, expenseType, reference, noteApprovalProvisionDTO.getTotalAmount());
          }
        }
      }
    });
    provisionEstimateLogRepository.saveAll(provisionEstimateLogs);
  }

  /**
   * The month comes from the caller rather than the clock, and the site code serves as the
   * provision reference under FUEL.
   */
  @Override
  @Transactional
  public void fuelApprovalProvision(String bookCode, BigDecimal amount, String siteCode, Long dateOfEntry, Integer monthSinceEpoch) {
    Integer monthStartDayId = DurationUtils.getDaysLocalEpoch(DurationUtils.getStartOfMonthFromMonthId(monthSinceEpoch).getMillis());
    Integer monthEndDayId = DurationUtils.getDaysLocalEpoch(DurationUtils.getEndOfMonthFromMonthId(monthSinceEpoch).getMillis());
    List<ProvisionEstimateLog> provisionEstimateLogs = new ArrayList<>(0);
    ProvisionEstimateLog provisionEstimateLog = ProvisionEstimateLog.builder().amount(amount).bookCode(bookCode).expenseType(ExpenseType.FUEL).build();
    provisionEstimateLogs.add(provisionEstimateLog);
    Integer dateId = DurationUtils.getDaysLocalEpoch(dateOfEntry);
    // Example: an entry dated in the previous month, with monthSinceEpoch set to this month, adds
    // its amount to this month's FUEL estimate for the site; the log entry is written either way.
    if (dateId < monthStartDayId || dateId > monthEndDayId)
      estimateApprovalProvision(monthSinceEpoch, ExpenseType.FUEL, siteCode, amount);
    provisionEstimateLogRepository.saveAll(provisionEstimateLogs);
  }

  @Override
  @Transactional
  public void unapprovedChangeLog(Integer month, ExpenseType expenseType) {
    if (Constants.PROVISION_EXPENSES.contains(expenseType)) {
      // Fetches per-reference totals from the invoicing service as of the month's end,
      // authenticated with the cached bearer token.
      Response<List<ProvisionSummaryDTO>> changeLogResponse = expenseInvoicingClient.getProvision(cacheFactory.getBearerToken(),
          expenseType,
          DurationUtils.getEndOfMonthFromMonthId(month).getMillis());
      if (changeLogResponse == null || CollectionUtils.isEmpty(changeLogResponse.getResponse())) {
        log.info("No response for change log provisioning");
        return;
      }
      changeLogResponse.getResponse().forEach(provisionUpdate -> {
        Provision provision = provisionRepository.findByReferenceAndMonthSinceEpochAndExpenseTypeAndIsActiveIsTrue(provisionUpdate.getReference(), month, expenseType);
        if (provision == null)
          provision = createEmptyProvision(month, expenseType, provisionUpdate.getReference(), getOpeningBalance(provisionUpdate.getReference(), month, expenseType));
        // Replaces the change-log amount instead of adding to it, so each run reflects the latest
        // remote total; each record is saved on its own.
        provision.setChangeLogAmount(provisionUpdate.getTotalAmount());
        calculateAndUpdateClosingBalance(provision);
        provisionRepository.save(provision);
      });

    }
  }

  /**
   * Builds an unsaved record with every amount at zero and the opening balance carried over;
   * callers set one amount and save it.
   */
  private Provision createEmptyProvision(Integer month, ExpenseType expenseType, String reference, BigDecimal previousMonthClosing) {
    return Provision.builder().manualProvisionAmount(BigDecimal.ZERO)
        .monthSinceEpoch(month).expenseType(expenseType)
        .reference(reference).openingBalance(previousMonthClosing)
        .estimateAmount(BigDecimal.ZERO)
        .manualProvisionAmount(BigDecimal.ZERO)
        .changeLogAmount(BigDecimal.ZERO)
        .provisionBooksAmount(BigDecimal.ZERO)
        .changeLogAmount(BigDecimal.ZERO)
        .build();
  }


  /**
   * Looks only at month - 1; if that month has no active record, the opening balance is zero even
   * when an older month has one. Example: month 600 reads month 599's closing balance.
   */
  private BigDecimal getOpeningBalance(String reference, Integer month, ExpenseType expenseType) {
    Provision previousProvision = provisionRepository.findByReferenceAndMonthSinceEpochAndExpenseTypeAndIsActiveIsTrue(reference, month - 1, expenseType);
    return Optional.ofNullable(previousProvision).map(Provision::getClosingBalance).orElse(BigDecimal.ZERO);
  }


  /**
   * Recomputes this record's closing balance, then copies it into the next month's opening balance
   * and recurses, so a change to month 600 also refreshes 601, 602 and so on until the first month
   * without an active record. The record passed in is not saved here; its caller saves it, while
   * each later month is saved after its successors are updated.
   */
  private void calculateAndUpdateClosingBalance(Provision provision) {
    provision.calculateClosingBalance();
    Provision nextMonthProvision = provisionRepository.findByReferenceAndMonthSinceEpochAndExpenseTypeAndIsActiveIsTrue(provision.getReference(), provision.getMonthSinceEpoch() + 1, provision.getExpenseType());
    if (nextMonthProvision != null) {
      nextMonthProvision.setOpeningBalance(provision.getClosingBalance());
      calculateAndUpdateClosingBalance(nextMonthProvision);
      provisionRepository.save(nextMonthProvision);
    }
  }

  /**
   * The month id is turned back into the start-of-month millisecond timestamp, and the estimate
   * amount is reported as reversedAmount.
   */
  private ProvisionFilterLineDTO convert(Provision provision) {
    return ProvisionFilterLineDTO.builder().closingBalance(provision.getClosingBalance()).
        openingBalance(provision.getOpeningBalance()).
        reference(provision.getReference()).monthInMillis(DurationUtils.getStartOfMonthFromMonthId(provision.getMonthSinceEpoch()).getMillis()).
        reversedAmount(provision.getEstimateAmount()).expenseType(provision.getExpenseType()).build();
  }

}
