/*
 * Finds or lazily creates the active ChargeAggregationTask for a partner billing term, either per
 * duration id (minimum-guarantee tasks) or per run sheet (run-sheet ODA tasks), and tracks which
 * tasks are dirty. Both getOrCreate variants run in a transaction with a lock keyed on the billing
 * term's contract code, so concurrent callers for one contract take turns at the
 * lookup-then-insert. markTaskDirtyIfExists flags an existing run-sheet task, and getDirtyTaskIds
 * plus getById let a caller fetch the flagged tasks and reload each one by id.
 */
package com.dortavik.expense.billing.service.partner.impl;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.entity.mysql.ChargeAggregationTask;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.ChargeAggregationTaskType;
import com.dortavik.expense.billing.enums.LockNamespace;
import com.dortavik.expense.billing.repository.mysql.partner.ChargeAggregationTaskRepository;
import com.dortavik.expense.billing.service.partner.ChargeAggregationTaskService;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChargeAggregationTaskServiceImpl implements ChargeAggregationTaskService {

  private static final Logger log = LoggerFactory.getLogger(ChargeAggregationTaskServiceImpl.class);

  @Autowired
  private ChargeAggregationTaskRepository chargeAggregationTaskRepository;

  @Override
  @Transactional
  @Locks(@Lock(ns= LockNamespace.CHARGE_AGGREGATION_TASK, timeoutInSeconds = 60,
      key = "#{#args[0].contractCode}"))
  public ChargeAggregationTask getOrCreate(PartnerBillingTerm partnerBillingTerm, Integer durationId) {
    // The lambda runs only when no active task matches; the new task is saved before it is
    // returned, so a caller that takes the lock afterwards finds it rather than inserting another.
    return Optional.ofNullable(
        chargeAggregationTaskRepository.findByPartnerBillingTermAndDurationIdAndIsActiveIsTrue(
            partnerBillingTerm, durationId)).orElseGet(() -> {
      ChargeAggregationTask mgTask = getNew(partnerBillingTerm);
      mgTask.setDurationId(durationId);
      mgTask.setTaskType(ChargeAggregationTaskType.MINIMUM_GUARANTEE);
      chargeAggregationTaskRepository.save(mgTask);
      return mgTask;
    });
  }

  /**
   * Defaults shared by both task kinds: the task is linked to the billing term and starts not
   * dirty, and the caller then sets the kind-specific key and task type.
   */
  private ChargeAggregationTask getNew(PartnerBillingTerm partnerBillingTerm) {
    ChargeAggregationTask task = new ChargeAggregationTask();
    task.setPartnerBillingTerm(partnerBillingTerm);
    task.setIsDirty(FALSE);
    return task;
  }

  @Override
  @Transactional
  @Locks(@Lock(ns= LockNamespace.CHARGE_AGGREGATION_TASK, timeoutInSeconds = 60,
      key = "#{#args[0].contractCode}"))
  public ChargeAggregationTask getOrCreate(PartnerBillingTerm partnerBillingTerm, RunSheet runSheet) {
    // Same find-or-create as the duration variant, but the key is run sheet plus billing term and
    // the new task is typed RUN_SHEET_ODA.
    return Optional.ofNullable(
        chargeAggregationTaskRepository.findByRunSheetAndPartnerBillingTermAndIsActiveIsTrue(
            runSheet, partnerBillingTerm)).orElseGet(() -> {
      ChargeAggregationTask odaTask = getNew(partnerBillingTerm);
      odaTask.setRunSheet(runSheet);
      odaTask.setTaskType(ChargeAggregationTaskType.RUN_SHEET_ODA);
      chargeAggregationTaskRepository.save(odaTask);
      return odaTask;
    });
  }

  @Override
  @Transactional
  public void markTaskDirtyIfExists(PartnerBillingTerm partnerBillingTerm, RunSheet runSheet) {
    // A null billing term or run sheet cannot match a task, so no lookup is made.
    if (partnerBillingTerm == null || runSheet == null) {
      return;
    }
    // There is no save call: the task found inside this transaction is a managed entity, so the
    // dirty flag is written at commit. When no task exists, nothing is created.
    Optional
        .ofNullable(chargeAggregationTaskRepository
            .findByRunSheetAndPartnerBillingTermAndIsActiveIsTrue(runSheet, partnerBillingTerm))
        .ifPresent(e -> e.setIsDirty(TRUE));
  }

  @Override
  @Transactional
  public List<ChargeAggregationTask> getDirtyTaskIds() {
    // Returns whole task entities rather than ids, and only active ones.
    return chargeAggregationTaskRepository.findByIsDirtyIsTrueAndIsActiveIsTrue();
  }

  @Override
  public ChargeAggregationTask getById(Long dirtyTask) {
    // Returns null instead of throwing when the id is unknown.
    return chargeAggregationTaskRepository.findById(dirtyTask).orElse(null);
  }
}
