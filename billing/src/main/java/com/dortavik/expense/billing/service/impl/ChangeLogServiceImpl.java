/*
 * Validates, saves and reads change logs kept per book code and expense type. Before saving, each
 * change log is checked so that its components add up to its change amount. It is also marked as
 * invoicing-applicable or not, linked from its components and given a default auto-approval flag.
 * Reads load only active entities by book and type, or any entity by id. Reads that return DTOs
 * map each entity, with its details and components, through the convert overloads.
 */
package com.dortavik.expense.billing.service.impl;

import com.google.common.collect.Sets;
import com.dortavik.expense.billing.dto.ChangeLogComponentDTO;
import com.dortavik.expense.billing.dto.ChangeLogDTO;
import com.dortavik.expense.billing.dto.ChangeLogDetailDTO;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.ChangeLogRepository;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChangeLogServiceImpl implements ChangeLogService {

  private static final Logger log = LoggerFactory.getLogger(ChangeLogServiceImpl.class);
  @Autowired
  private ChangeLogRepository changeLogRepository;

  /**
   * Rejects a change log whose component amounts, summed from zero, differ from its change amount
   * by Constants.EPSILON or more. For example, 100 against components 60 and 40 gives a difference
   * of 0 and passes. A log with no components skips the check. The thrown exception carries a
   * generic message, while the log line records the change log.
   */
  private void prePersistActions(ChangeLog changeLog) {

    if(CollectionUtils.isNotEmpty(changeLog.getChangeLogComponents()) &&
        changeLog.getChangeAmount().subtract(changeLog.getChangeLogComponents().stream()
            .map(ChangeLogComponent::getChangeAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add)).abs().compareTo(Constants.EPSILON) >= 0){

      log.error("[CHANGE_LOGS]  change log details component  "
          + "mapping wrong {} ", changeLog);
      throw new ExpenseBillingException("Something Went Wrong!");
    }

    // Invoicing applies only when the expense type is not FUEL and the book status is BILLED or
    // BILLING_IN_PROGRESS; a null book status gives false.
    changeLog.setIsInvoicingApplicable(
        !ExpenseType.FUEL.equals(changeLog.getExpenseType()) &&
            Sets.newHashSet(BookStatus.BILLED, BookStatus.BILLING_IN_PROGRESS)
                .contains(changeLog.getBookStatus()));
    // Each component's parent reference is set, so every component points at this change log when
    // it is saved.
    if(CollectionUtils.isNotEmpty(changeLog.getChangeLogComponents())) {
      changeLog.getChangeLogComponents().forEach(
          changeLogComponent -> changeLogComponent.setChangeLog(changeLog));
    }

    // A missing auto-approval flag defaults to false; an existing value is kept.
    if(changeLog.getIsAutoApproved() == null) {
      changeLog.setIsAutoApproved(false);
    }
  }

  @Override
  public List<ChangeLog> saveAll(List<ChangeLog> changeLogs) {
    // Null or empty input is returned unchanged without touching the repository; otherwise every
    // log is prepared before the single saveAll, so one invalid log throws before anything is
    // saved.
    if (CollectionUtils.isEmpty(changeLogs)) {
      return changeLogs;
    }
    changeLogs.forEach(this::prePersistActions);
    return changeLogRepository.saveAll(changeLogs);
  }

  /**
   * Runs in a transaction so the persistence context stays open while convert walks each change
   * log's details and components.
   */
  @Override
  @Transactional
  public List<ChangeLogDTO> getChangeLogs(String bookCode, ExpenseType expenseType) {

    List<ChangeLog> changeLogs = changeLogRepository.findByBookCodeIsAndExpenseTypeIsAndIsActiveIsTrue(
        bookCode, expenseType);

    return changeLogs.stream().map(this::convert).collect(Collectors.toList());
  }

  /**
   * Counts only active change logs for the book and expense type, matching the filter used by
   * getChangeLogs.
   */
  @Override
  public Long getChangeLogCount(String bookCode,
      ExpenseType expenseType) {
    return changeLogRepository.countByBookCodeIsAndExpenseTypeIsAndIsActiveIsTrue(bookCode, expenseType);
  }

  @Transactional
  @Override
  public List<ChangeLogDTO> getChangeLogs(List<Long> changeLogIds) {
    return changeLogRepository.findByIdIn(changeLogIds).stream()
        .map(this::convert).collect(Collectors.toList());
  }

  @Transactional
  @Override
  public Optional<ChangeLog> getChangeLog(Long changeLogId) {
    return changeLogRepository.findById(changeLogId);
  }

  /**
   * Maps a change log and both of its child collections; the details and components collections
   * must be non-null, since each is streamed directly.
   */
  private ChangeLogDTO convert(ChangeLog changeLog) {
    return ChangeLogDTO.builder()
        .bookCode(changeLog.getBookCode())
        .expenseType(changeLog.getExpenseType())
        .createdAt(changeLog.getCreatedTimestamp())
        .changeAmount(changeLog.getChangeAmount())
        .changeLogDetailDTOs(changeLog.getChangeLogDetails().stream()
            .map(this::convert).collect(Collectors.toList()))
        .changeLogComponentDTOS(changeLog.getChangeLogComponents().stream()
            .map(this::convert).collect(Collectors.toList())
        ).build();
  }

  private ChangeLogDetailDTO convert(ChangeLogDetail changeLogDetail) {
    return ChangeLogDetailDTO.builder()
        .fieldName(changeLogDetail.getFieldName())
        .fieldNew(changeLogDetail.getFieldNewValue())
        .fieldOld(changeLogDetail.getFieldOldValue())
        .build();
  }

  private ChangeLogComponentDTO convert(ChangeLogComponent changeLogComponent) {
    return ChangeLogComponentDTO.builder()
        .chargeType(changeLogComponent.getChargeType())
        .changeAmount(changeLogComponent.getChangeAmount())
        .isFixedCharge(changeLogComponent.getIsFixedCharge())
        .createAt(changeLogComponent.getCreatedTimestamp())
        .build();
  }
}
