/*
 * Keeps charge batches for contracts: consecutive time slices of a contract's validity, stored as
 * BatchChargeMetadata rows, with a schedule task created for each dirty batch. createBatches cuts
 * the validity into slices by billing cycle, saves them, and schedules every slice that had
 * already ended. markBatchDirty flags a batch again and reschedules it. expireBatchAfter trims or
 * deactivates batches when a contract is shortened, markBatchInactive deactivates all of a
 * contract's batches, and markMetadataClean clears the dirty flag.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.entity.mysql.BatchChargeMetadata;
import com.dortavik.expense.billing.enums.BatchChargeMetadataType;
import com.dortavik.expense.billing.repository.mysql.BatchChargeMetadataRepository;
import com.dortavik.expense.billing.service.BatchChargeMetadataService;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class BatchChargeMetadataServiceImpl implements BatchChargeMetadataService {

  private final ScheduleTaskService scheduleTaskService;
  private final BatchChargeMetadataRepository batchChargeMetadataRepository;

  @Override
  public Optional<BatchChargeMetadata> get(Long metadataId) {
    return batchChargeMetadataRepository.findById(metadataId);
  }

  @Override
  @Transactional
  public void markMetadataClean(BatchChargeMetadata metadata) {
    metadata.setIsDirty(false);
    batchChargeMetadataRepository.save(metadata);
  }

  /**
   * Does nothing when the id matches no row.
   */
  @Override
  @Transactional
  public void markMetadataClean(Long metadataId) {
    log.info("Marking metadata clean {}", metadataId);
    Optional<BatchChargeMetadata> metadata = batchChargeMetadataRepository.findById(metadataId);
    metadata.ifPresent(this::markMetadataClean);
  }

  /**
   * Batches are consecutive ranges from start to end in IST. The expiry is pushed forward one
   * millisecond, so the expiry instant itself falls inside the last batch.
   */
  @Override
  @Transactional
  public void createBatches(String contractCode, String routeCode, Long expiryTimestamp,
                            BillingCycle chargePeriod, BatchChargeMetadataType type,
                            Long effectiveTimestamp) {
    List<BatchChargeMetadata> batchChargeMetadata = new ArrayList<>();
    DateTime batchStartDate = new DateTime(effectiveTimestamp).withZone(DurationConstants.IST);
    DateTime expiryDate = new DateTime(expiryTimestamp).plus(1).withZone(DurationConstants.IST);
    // No batch is built when the effective time is not before the adjusted expiry; nothing is
    // saved or scheduled then.
    while (expiryDate.isAfter(batchStartDate)) {
      DateTime batchEnd = null;
      switch (chargePeriod) {
        case DAILY:
          batchEnd = batchStartDate.plusDays(1);
          break;
        case WEEKLY:
          batchEnd = batchStartDate.plusWeeks(1);
          break;
        case FORTNIGHTLY:
          // Fortnights split at the 16th: a start on the 10th ends on the 16th, and the next batch
          // runs to the 1st of the following month, keeping the start's time of day.
          if (batchStartDate.getDayOfMonth() <= 15) {
            batchEnd = batchStartDate.withDayOfMonth(16);
          } else {
            batchEnd = batchStartDate.plusMonths(1).withDayOfMonth(1);
          }
          break;
        case MONTHLY:
          // Joda clamps the day, so a start on 31 January ends on 28 or 29 February, and later
          // batches keep that shorter day.
          batchEnd = batchStartDate.plusMonths(1);
          break;
      }
      // Clips the final batch to the adjusted expiry so no batch runs past the contract.
      if (batchEnd.isAfter(expiryDate)) {
        batchEnd = expiryDate;
      }
      batchChargeMetadata.add(createBatch(contractCode, routeCode, type, batchStartDate, batchEnd));
      batchStartDate = batchEnd;
    }
    // Tasks are created after saveAll because they need the generated ids; only batches already
    // ended at creation are dirty.
    batchChargeMetadata = batchChargeMetadataRepository.saveAll(batchChargeMetadata);
    batchChargeMetadata.stream().filter(BatchChargeMetadata::getIsDirty)
        .forEach(metadata -> createTask(metadata.getId(), type));
  }

  @Override
  @Transactional
  public void expireBatchAfter(String contractCode, Long expiryDate) {
    // Same one-millisecond shift as in createBatches, so the cutoff lines up with the end of the
    // last batch built for that expiry.
    expiryDate += 1;
    List<BatchChargeMetadata> batchChargeMetadata = batchChargeMetadataRepository
        .findByContractCodeAndBatchEndTimestampGreaterThanAndIsActiveIsTrue(contractCode, expiryDate);
    if (CollectionUtils.isEmpty(batchChargeMetadata)) {
      return;
    }
    for (BatchChargeMetadata metadata: batchChargeMetadata) {
      // Batches that start at or after the cutoff are deactivated; a batch straddling it is cut to
      // end at the cutoff and marked clean.
      if (metadata.getBatchStartTimestamp() >= expiryDate) {
        metadata.setActive(false);
      } else {
        metadata.setBatchEndTimestamp(expiryDate);
        metadata.setIsDirty(false);
      }
    }
    batchChargeMetadataRepository.saveAll(batchChargeMetadata);
  }

  @Override
  @Transactional
  public void markBatchInactive(String contractCode) {
    List<BatchChargeMetadata> batchChargeMetadata = batchChargeMetadataRepository
        .findByContractCodeAndIsActiveIsTrue(contractCode);
    if (CollectionUtils.isEmpty(batchChargeMetadata)) {
      return;
    }
    batchChargeMetadata.forEach(metadata -> metadata.setActive(false));
    batchChargeMetadataRepository.saveAll(batchChargeMetadata);
  }

  @Override
  @Transactional
  public void markBatchDirty(String contractCode, String routeCode, Long timestamp) {
    BatchChargeMetadata metadata = getBatch(contractCode, routeCode, timestamp);
    if (Objects.isNull(metadata)) {
      log.info("No Metadata exists");
      return;
    }
    // The first lookup only checks that some batch exists for the timestamp; the batch flagged and
    // rescheduled is the one findLastBatch returns.
    metadata = getLastBatch(contractCode, routeCode, timestamp);
    if (Objects.isNull(metadata)) {
      return;
    }
    log.info("Marking Batch {} dirty", metadata.getId());
    metadata.setIsDirty(true);
    batchChargeMetadataRepository.save(metadata);
    createTask(metadata.getId(), metadata.getType());
  }

  private BatchChargeMetadata getBatch(String contractCode, String routeCode, Long timestamp) {
    log.info("Getting batch for contract {} route {} time {}", contractCode, routeCode, timestamp);
    // A null route code selects the queries for the whole contract instead of the route-specific
    // ones.
    if (Objects.isNull(routeCode)) {
      return batchChargeMetadataRepository.findBatch(contractCode, timestamp);
    }
    return batchChargeMetadataRepository.findBatch(contractCode, routeCode, timestamp);
  }

  private BatchChargeMetadata getLastBatch(String contractCode, String routeCode, Long timestamp) {
    log.info("Getting last batch for contract {} route {} time {}", contractCode, routeCode, timestamp);
    if (Objects.isNull(routeCode)) {
      return batchChargeMetadataRepository.findLastBatch(contractCode);
    }
    return batchChargeMetadataRepository.findLastBatch(contractCode, routeCode);
  }

  private BatchChargeMetadata createBatch(String contractCode, String routeCode, BatchChargeMetadataType type,
                                          DateTime batchStart, DateTime batchEnd) {
    BatchChargeMetadata metadata = new BatchChargeMetadata();
    metadata.setContractCode(contractCode);
    metadata.setRouteCode(routeCode);
    metadata.setType(type);
    metadata.setBatchStartTimestamp(batchStart.getMillis());
    metadata.setBatchEndTimestamp(batchEnd.getMillis());
    // A batch that has already ended when built starts out dirty, so createBatches schedules it at
    // once.
    metadata.setIsDirty(batchEnd.isBeforeNow());
    metadata.setProcessed(false);
    return metadata;
  }

  private void createTask(Long id, BatchChargeMetadataType metadataType) {
    ScheduleTask scheduleTask = new ScheduleTask();
    // The payload is the batch id as text; the handler class and task type come from the batch
    // type.
    scheduleTask.setPayload(id.toString());
    scheduleTask.setHandlerClass(metadataType.getHandler());
    scheduleTask.setTaskType(metadataType.getScheduleTaskType());
    scheduleTaskService.create(scheduleTask);
  }
}
