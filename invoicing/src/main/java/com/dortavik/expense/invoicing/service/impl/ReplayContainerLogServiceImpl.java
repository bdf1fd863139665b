/*
 * Keeps one replay-container log record in MongoDB that holds the replay run's status and its
 * start and end times. Both mark methods fetch that record through get(), change its status and
 * one timestamp, then save it, so they always act on the same document.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.payment.enums.ReplayContainerStatus;
import com.dortavik.expense.invoicing.entity.mongo.ReplayContainerLog;
import com.dortavik.expense.invoicing.repository.mongo.ReplayContainerLogRepository;
import com.dortavik.expense.invoicing.service.ReplayContainerLogService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReplayContainerLogServiceImpl implements ReplayContainerLogService {

  @Autowired
  private ReplayContainerLogRepository replayContainerLogRepository;

  @Override
  public void markSuccessfulCompletion() {
    ReplayContainerLog containerLog = get();
    containerLog.setStatus(ReplayContainerStatus.COMPLETE);
    containerLog.setEndTimestamp(DateTime.now().getMillis());
    replayContainerLogRepository.save(containerLog);
  }

  @Override
  public void markRunning() {
    ReplayContainerLog containerLog = get();
    containerLog.setStatus(ReplayContainerStatus.RUNNING);
    // Only the start time changes here, so while the status is RUNNING the end time still holds
    // the previous run's value.
    containerLog.setStartTimestamp(DateTime.now().getMillis());
    replayContainerLogRepository.save(containerLog);
  }

  @Override
  public ReplayContainerLog get() {
    List<ReplayContainerLog> containerLogList = replayContainerLogRepository.findAll();
    if (containerLogList.isEmpty()) {
      ReplayContainerLog containerLog = new ReplayContainerLog();
      containerLog.setStatus(ReplayContainerStatus.COMPLETE);
      // An empty collection is seeded with a finished run that started two days ago and ended two
      // hours later, and the saved copy is returned.
      containerLog.setStartTimestamp(DateTime.now().minusDays(2).getMillis());
      containerLog.setEndTimestamp(DateTime.now().minusDays(2).plusHours(2).getMillis());
      return replayContainerLogRepository.save(containerLog);
    }
    // When there are several records, only the first one findAll returns is used.
    return containerLogList.get(0);
  }
}
