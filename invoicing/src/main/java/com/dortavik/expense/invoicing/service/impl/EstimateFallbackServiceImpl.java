/*
 * Schedules the estimate fallback by serializing the payload to JSON and saving it in a new
 * ScheduleTask. The task has type EXPENSE_ESTIMATE_FALLBACK, status SCHEDULED, and a handler name
 * that matches EstimateFallbackHandler, which parses the payload back.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.invoicing.dto.EstimateFallbackPayload;
import com.dortavik.expense.invoicing.service.EstimateFallbackService;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EstimateFallbackServiceImpl implements EstimateFallbackService {

  private static final Logger log = LoggerFactory
      .getLogger(EstimateFallbackServiceImpl.class);

  @Autowired
  private ScheduleTaskService scheduleTaskService;

  @Override
  public ScheduleTask createEstimateFallbackTask(EstimateFallbackPayload estimateFallbackPayload)
      throws Exception {
    // Serializes with a default ObjectMapper, and EstimateFallbackHandler reads the payload with a
    // default mapper as well.
    ObjectMapper objMapper = new ObjectMapper();
    String payload = objMapper.writeValueAsString(estimateFallbackPayload);
    ScheduleTask scheduleTask = new ScheduleTask();
    scheduleTask.setTaskType(TaskType.EXPENSE_ESTIMATE_FALLBACK);
    scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
    // Matches the @Service value of EstimateFallbackHandler, so renaming either side breaks the
    // link.
    scheduleTask.setHandlerClass("estimateFallbackHandler");
    scheduleTask.setPayload(payload);
    // A serialization failure throws before this point, so no task is created for a payload that
    // cannot be written.
    return scheduleTaskService.create(scheduleTask);
  }
}
