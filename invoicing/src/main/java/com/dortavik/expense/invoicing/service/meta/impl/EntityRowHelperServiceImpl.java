/*
 * Takes a batch of entity rows, stores each one and schedules accumulation tasks for the date each
 * row carries. It checks the batch size first, then loads the metadata for all distinct entity
 * codes in one call and keys it by code. The row codes are then rewritten through
 * entityCodeMapper, and each row is handled on its own. A failure in one row becomes an error
 * entry in the response instead of stopping the batch, and the response list keeps the input
 * order.
 */
package com.dortavik.expense.invoicing.service.meta.impl;

import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.expense.invoicing.dto.meta.EntityMetaDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowResponseDTO;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.meta.EntityAccumulatorService;
import com.dortavik.expense.invoicing.service.meta.EntityMetaService;
import com.dortavik.expense.invoicing.service.meta.EntityRowHelperService;
import com.dortavik.expense.invoicing.service.meta.EntityRowService;
import com.dortavik.expense.invoicing.utils.MetaEntityConstants;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Lombok builds a constructor for the four final collaborator fields, and Spring injects them
 * through it.
 */
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class EntityRowHelperServiceImpl implements EntityRowHelperService {

  private static final Logger log = LoggerFactory.getLogger(EntityRowHelperServiceImpl.class);

  EntityRowService entityRowService;
  EntityMetaService entityMetaService;
  EntityAccumulatorService entityAccumulatorService;
  ScheduleTaskService scheduleTaskService;

  @Override
  public List<EntityRowResponseDTO> upsertEntityRows(List<EntityRowDTO> entityRowDTOList) {
    // An oversized batch throws before any row is stored, so the whole request fails with nothing
    // written.
    validate(entityRowDTOList);
    // Collecting the codes into a set fetches each one only once. Collectors.toMap throws
    // IllegalStateException if the returned metadata holds two entries with the same entity code.
    Map<String, EntityMetaDTO> entityMetaDTOMap =
        entityMetaService
            .getEntityByCodeIn(
                entityRowDTOList
                    .stream()
                    .map(EntityRowDTO::getEntityCode)
                    .collect(Collectors.toSet()))
            .stream()
            .collect(Collectors.toMap(EntityMetaDTO::getEntityCode, Function.identity()));
    // This changes the caller's DTOs in place, so each response reports the mapped code, not the
    // one that was sent.
    entityRowDTOList.forEach(
        entityRowDTO ->
            entityRowDTO.setEntityCode(
                entityMetaService.entityCodeMapper(entityRowDTO.getEntityCode())));

    return entityRowDTOList
        .stream()
        .map(
            entityRowDTO -> {
              try {
                // This key drives both the metadata lookup and the accumulator lookup for the row.
                String rowEntityCode = entityMetaService.entityCodeMapper(entityRowDTO.getEntityCode());
                // A code with no metadata gives a 400 entry, and the row is neither stored nor
                // scheduled.
                if (!entityMetaDTOMap.containsKey(rowEntityCode)) {
                  return buildResponse(
                      entityRowDTO,
                      false,
                      "Invalid Entity Code",
                      HttpStatus.BAD_REQUEST.value());
                }
                entityRowService.upsertEntityRow(
                    entityMetaDTOMap.get(rowEntityCode), entityRowDTO);
                String dateField = entityMetaDTOMap.get(rowEntityCode).getDateFieldCode();
                // The row is already stored at this point. If the date field is missing,
                // NullPointerException is thrown; if its value is not numeric,
                // NumberFormatException is thrown. The generic catch reports either one as a 500
                // entry even though the row was saved.
                Long dateInMillis =
                    Long.valueOf(entityRowDTO.getFieldValues().get(dateField).toString());
                log.info(
                    "Scheduling accumulators tasks for entity {}, row {}, date {}",rowEntityCode, entityRowDTO.getEntityRowCode(), dateInMillis);
                createOrUpdateAccumulatorTask(rowEntityCode, dateInMillis);
                return buildResponse(entityRowDTO, true, "", HttpStatus.OK.value());
              } catch (ExpenseInvoicingException e) {
                return buildResponse(
                    entityRowDTO, false, e.getMessage(), HttpStatus.BAD_REQUEST.value());
              } catch (Exception e) {
                // Any other error is logged with its full stack trace, and the caller gets only a
                // generic message with 500.
                log.error(
                    "Something went wrong entity row {}, e: {}",entityRowDTO.getEntityRowCode(), ExceptionUtils.getFullStackTrace(e));
                return buildResponse(
                    entityRowDTO,
                    false,
                    "Something went wrong!",
                    HttpStatus.INTERNAL_SERVER_ERROR.value());
              }
            })
        .collect(Collectors.toList());
  }

  // Schedules one accumulation task per active accumulator and duration covering the given date
  private void createOrUpdateAccumulatorTask(String entityCode, Long dateInMillis) {
    // Tasks are built per pair of accumulator and duration. For example, two active accumulators
    // with three durations each produce six tasks.
    entityAccumulatorService
        .getActiveAccumulatorsByEntityCode(entityCode)
        .forEach(
            entityAccumulatorDTO -> {
              entityAccumulatorDTO
                  .getDuration()
                  .forEach(
                      duration -> {
                        ScheduleTask scheduleTask = new ScheduleTask();
                        Integer durationId =
                            DurationUtils.getDurationLocalEpochId(duration, dateInMillis);
                        // The payload joins the accumulator id, the duration name and the period
                        // id. For example, id 42, duration X and period 5 give "42-X-5".
                        scheduleTask.setPayload(
                            entityAccumulatorDTO.getId().toString()
                                + "-"
                                + duration.name()
                                + "-"
                                + durationId);
                        scheduleTask.setTaskType(TaskType.NON_CONTRACTED_EXPENSE_ACCUMULATION);
                        scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
                        scheduleTask.setHandlerClass(
                            "nonContractedExpenseAccumulationHandler");
                        // This logs the accumulator's whole duration list next to the period id of
                        // the single duration being handled.
                        log.info(
                            "Scheduling accumulation for accumulator {}, duration {} duration id {}",
                            entityAccumulatorDTO.getCode(),
                            entityAccumulatorDTO.getDuration(),
                            durationId);
                        // Each task is saved as soon as it is built, so an exception here leaves
                        // the earlier tasks for the row in place.
                        scheduleTaskService.create(scheduleTask);
                      });
            });
  }

  private void validate(List<EntityRowDTO> entityRowDTOList) {
    // Only a count strictly above the limit is rejected, so a batch of exactly MAX_UPLOAD_LIMIT
    // rows passes.
    if (entityRowDTOList.size() > MetaEntityConstants.MAX_UPLOAD_LIMIT.intValue()) {
      throw new ExpenseInvoicingException(
          "Request size exceeded limit " + MetaEntityConstants.MAX_UPLOAD_LIMIT + " requests max allowed");
    }
  }

  private EntityRowResponseDTO buildResponse(
      EntityRowDTO entityRowDTO,
      boolean isConsumed,
      String message,
      Integer appErrorCode) {
    // consumed is set twice, and the later isConsumed value wins. appErrorCode holds the numeric
    // HTTP status: 200, 400 or 500.
    return EntityRowResponseDTO.builder()
        .consumed(true)
        .entityCode(entityRowDTO.getEntityCode())
        .appErrorCode(appErrorCode)
        .entityRowCode(entityRowDTO.getEntityRowCode())
        .consumed(isConsumed)
        .errorMessage(message)
        .build();
  }
}
