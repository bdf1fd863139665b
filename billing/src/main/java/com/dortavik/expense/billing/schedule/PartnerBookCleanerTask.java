/*
 * Schedules cleanup of partner billing data. A daily job at 00:30 IST marks as dirty the
 * aggregations of every partner contract returned for the start of that IST day. Three jobs
 * repeating every five minutes then collect dirty consignment aggregations, dirty
 * minimum-guarantee tasks and dirty ODA tasks. They hand the ids one by one to the matching
 * service through the shared process helper. Each collector takes only entries untouched for more
 * than TASK_OFFSET and works them oldest first.
 */
package com.dortavik.expense.billing.schedule;

import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.billing.enums.ChargeAggregationTaskType;
import com.dortavik.expense.billing.enums.LockNamespace;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.service.partner.ChargeAggregationTaskService;
import com.dortavik.expense.billing.service.partner.ConsignmentAggregationDetailsService;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
import com.dortavik.expense.billing.service.partner.OdaTaskCleanerService;
import com.dortavik.expense.billing.service.partner.PartnerBillingTermService;

import java.util.Comparator;
import java.util.List;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PartnerBookCleanerTask {
  private static final Logger log = LoggerFactory.getLogger(PartnerBookCleanerTask.class);
  /**
   * Ten minutes in milliseconds (10 × 60 × 1000 = 600000); an entry updated more recently than
   * this is left for a later run.
   */
  private static final Long TASK_OFFSET = 10L * 60L * 1000L;

  @Autowired private ChargeAggregationTaskService chargeAggregationTaskService;
  @Autowired private ConsignmentDetailService consignmentDetailService;
  @Autowired private OdaTaskCleanerService odaTaskCleanerService;
  @Autowired private PartnerBookService partnerBookService;
  @Autowired private ConsignmentAggregationDetailsService consignmentAggregationDetailsService;
  @Autowired private PartnerBillingTermService partnerBillingTermService;

  @Locks({@Lock(ns = LockNamespace.SCHEDULE_TASK, timeoutInSeconds = 0, key = "#{#source}")})
  @Scheduled(cron = "0 30 00 * * ?", zone = "IST")
  public void markDurationDirty() {
    log.info("Marking current duration dirty.");
    // Find all active partner contracts and mark their aggregations dirty; the sync task is run
    // separately.
    partnerBillingTermService
        .getPartnerContracts(
            DateTime.now().withZone(DurationConstants.IST).withMillisOfDay(0).getMillis())
        .forEach(
            partnerBillingTerm -> {
              log.info(
                  "Marking aggregation dirty for contract: {}",
                  partnerBillingTerm.getContractCode());
              consignmentDetailService.markAggregationDirtyWithPartnerBillingTerm(
                  partnerBillingTerm.getContractCode());
            });
  }

  @Locks({@Lock(ns = LockNamespace.SCHEDULE_TASK, timeoutInSeconds = 0, key = "#{#source}")})
  @Scheduled(fixedRate = 300000)
  public void cleanPartnerBooks() {
    log.info("Running task for cleaning partner books for all active contracts.");
    // Only aggregations last updated more than ten minutes ago are taken: one updated at 12:00 is
    // skipped by a run at 12:08 and picked up at 12:12. Sorting by updated timestamp cleans the
    // oldest first.
    List<Long> idList =
        consignmentAggregationDetailsService.getDirtyAggregations().stream()
            .filter(task -> System.currentTimeMillis() - task.getUpdatedTimestamp() > TASK_OFFSET)
            .sorted(Comparator.comparing(BaseEntity::getUpdatedTimestamp))
            .map(BaseEntity::getId)
            .collect(Collectors.toList());

    // The class simple name only labels the log lines.
    process(
        consignmentDetailService::syncAndClean,
        idList,
        ConsignmentAggregatedDetails.class.getSimpleName());
  }

  @Locks({@Lock(ns = LockNamespace.SCHEDULE_TASK, timeoutInSeconds = 0, key = "#{#source}")})
  @Scheduled(fixedRate = 300000)
  public void cleanPartnerBookMinimumGuarantee() {
    log.info("Running task for cleaning Minimum Guarantee for all active contracts.");
    // Same ten-minute age filter and oldest-first order as the aggregation cleaner, restricted to
    // minimum-guarantee tasks.
    List<Long> idList =
        chargeAggregationTaskService.getDirtyTaskIds().stream()
            .filter(
                task -> ChargeAggregationTaskType.MINIMUM_GUARANTEE.equals(task.getTaskType()))
            .filter(task -> System.currentTimeMillis() - task.getUpdatedTimestamp() > TASK_OFFSET)
            .sorted(Comparator.comparing(BaseEntity::getUpdatedTimestamp))
            .map(BaseEntity::getId)
            .collect(Collectors.toList());
    process(
        partnerBookService::clean, idList, ChargeAggregationTaskType.MINIMUM_GUARANTEE.getDisplayName());
  }

  @Locks({@Lock(ns = LockNamespace.SCHEDULE_TASK, timeoutInSeconds = 0, key = "#{#source}")})
  @Scheduled(fixedRate = 300000)
  public void cleanODA() {
    log.info("Running task for cleaning ODA for all active contracts.");
    // Same selection as the minimum-guarantee cleaner but for RUN_SHEET_ODA tasks, so the two jobs
    // work on different tasks from one dirty list.
    List<Long> idList =
        chargeAggregationTaskService.getDirtyTaskIds().stream()
            .filter(
                task -> ChargeAggregationTaskType.RUN_SHEET_ODA.equals(task.getTaskType()))
            .filter(task -> System.currentTimeMillis() - task.getUpdatedTimestamp() > TASK_OFFSET)
            .sorted(Comparator.comparing(BaseEntity::getUpdatedTimestamp))
            .map(BaseEntity::getId)
            .collect(Collectors.toList());
    process(
        odaTaskCleanerService::clean, idList, ChargeAggregationTaskType.RUN_SHEET_ODA.getDisplayName());
  }

  /**
   * Calls the consumer for each id in list order; taskType is used only in log messages, and an
   * empty list just logs a count of zero and then completion.
   */
  private void process(LongConsumer consumer, List<Long> idList, String taskType) {
    // Captured once so the start and completion log lines carry the same start time.
    Long currentTime = System.currentTimeMillis();
    log.info("Got {} dirty {} to be cleaned, cleaning starting at {}", idList.size(),taskType,
        currentTime);
    for (Long id : idList) {
      try {
        log.info("Starting cleaning {} for id {}", taskType, id);
        consumer.accept(id);
        log.info("Completed cleaning {} for id {}", taskType, id);
      } catch (Exception e) {
        log.error(String.format("Error occurred while cleaning %s Task: %s.", taskType, id), e);
      }
    }
    log.info("Completed {} cleaning that started at {}", taskType,currentTime);
  }

}
