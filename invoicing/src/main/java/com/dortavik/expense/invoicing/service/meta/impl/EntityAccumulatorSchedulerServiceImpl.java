/*
 * Registers one recurring job per active accumulator and per duration, using Spring's
 * TaskScheduler. Each run goes through AccumulatorTask back into this service's accumulate, which
 * delegates to EntityAccumulatorService. scheduleAccumulators first cancels the jobs kept in the
 * tasks set, then schedules afresh with a fixed delay or a cron trigger. A fixed delay wins when
 * both are set.
 */
package com.dortavik.expense.invoicing.service.meta.impl;

import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityAccumulator;
import com.dortavik.expense.invoicing.service.meta.EntityAccumulatorSchedulerService;
import com.dortavik.expense.invoicing.service.meta.EntityAccumulatorService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class EntityAccumulatorSchedulerServiceImpl implements EntityAccumulatorSchedulerService {

  private static final Logger log = LoggerFactory.getLogger(EntityAccumulatorSchedulerServiceImpl.class);

  private final EntityAccumulatorService entityAccumulatorService;

  private final TaskScheduler taskScheduler;

  /**
   * Holds the futures of scheduled jobs. It stays null until the first scheduleAccumulators call,
   * where cancelTasks creates it.
   */
  private Set<ScheduledFuture<?>> tasks;

  public void accumulate(Long accumulatorId, Duration duration, Integer durationId) {
    entityAccumulatorService.accumulate(accumulatorId, duration, durationId);
  }

  private void cancelTasks() {
    if (tasks == null) {
      tasks = new HashSet<>();
    } else {
      tasks.forEach(task -> {
        try {
          if (!task.isCancelled()) {
            // Passing true lets a job that is running right now be interrupted. A failure while
            // cancelling is logged and does not stop the other cancellations.
            task.cancel(true);
          }
        } catch (Exception e) {
          log.info("Failed to cancel job {}", ExceptionUtils.getFullStackTrace(e));
        }
      });
    }
  }

  @Override
  public void scheduleAccumulators() {
    // This must run before the loop: besides cancelling old jobs, it creates the tasks set on the
    // first call, and tasks.add would otherwise hit null.
    cancelTasks();
    ScheduledFuture<?> job;
    for (EntityAccumulator entityAccumulator : entityAccumulatorService.getActiveAccumulators()) {
      for (Duration duration : entityAccumulator.getDuration()) {
        // A new AccumulatorTask is built on every execution. The duration id is therefore computed
        // from the time of each run, not from the time of scheduling.
        Runnable accumulatorTask = () -> new AccumulatorTask(
                entityAccumulator.getId(),
                duration,
                DurationUtils.getDurationLocalEpochId(duration, DateTime.now().getMillis()),
                this
        ).run();
        // Fixed delay takes precedence over cron. An accumulator with neither set is skipped for
        // this duration and gets no job.
        if (entityAccumulator.getFixedDelay() != null) {
          job = taskScheduler.scheduleWithFixedDelay(accumulatorTask, entityAccumulator.getFixedDelay());
        } else if (StringUtils.isNotEmpty(entityAccumulator.getCron())) {
          job = taskScheduler.schedule(accumulatorTask, new CronTrigger(entityAccumulator.getCron()));
        } else {
          continue;
        }
        tasks.add(job);
      }
    }
  }
}
