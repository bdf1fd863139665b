// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.scheduleTask;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Stores schedule tasks and runs them. The runner is the library's own: one thread that, every
 * {@code finance.schedule-task.interval-ms} milliseconds (default 5000) once the application has
 * started, takes the SCHEDULED tasks oldest first, marks each IN_PROGRESS, puts its payload into the
 * thread's {@link UserContext} attributes under "payload", calls the {@link ScheduleTaskHandler}
 * bean named by {@code handlerClass} and records SUCCESS or FAILED (with the error). A failed task
 * does not stop the others.
 */
@Slf4j
@Service
public class ScheduleTaskService implements SmartLifecycle {

  static final String PAYLOAD = "payload";

  private final MongoTemplate mongoTemplate;

  private final ApplicationContext applicationContext;

  private final long intervalMillis;

  private ScheduledExecutorService runner;

  public ScheduleTaskService(MongoTemplate mongoTemplate, ApplicationContext applicationContext,
      @Value("${finance.schedule-task.interval-ms:5000}") long intervalMillis) {
    this.mongoTemplate = mongoTemplate;
    this.applicationContext = applicationContext;
    this.intervalMillis = intervalMillis;
  }

  /** Stores the task; a task without a status is SCHEDULED. */
  public ScheduleTask create(ScheduleTask scheduleTask) {
    if (scheduleTask.getTaskStatus() == null) {
      scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
    }
    scheduleTask.setCreatedTimestamp(System.currentTimeMillis());
    mongoTemplate.save(scheduleTask);
    return scheduleTask;
  }

  /** Runs the tasks that are SCHEDULED now, one after the other. */
  public void runScheduledTasks() {
    Query scheduled = new Query(Criteria.where("taskStatus").is(TaskStatus.SCHEDULED))
        .with(Sort.by(Sort.Direction.ASC, "createdTimestamp"));
    for (ScheduleTask task : mongoTemplate.find(scheduled, ScheduleTask.class)) {
      ScheduleTask claimed = mongoTemplate.findAndModify(
          new Query(Criteria.where("id").is(task.getId()).and("taskStatus")
              .is(TaskStatus.SCHEDULED)),
          new Update().set("taskStatus", TaskStatus.IN_PROGRESS)
              .set("updatedTimestamp", System.currentTimeMillis()),
          ScheduleTask.class);
      if (claimed != null) {
        run(task);
      }
    }
  }

  private void run(ScheduleTask task) {
    UserContext.clear();
    try {
      UserContext.current().getAttributes().put(PAYLOAD, task.getPayload());
      ScheduleTaskHandler<?> handler =
          applicationContext.getBean(task.getHandlerClass(), ScheduleTaskHandler.class);
      handler.call();
      task.setTaskStatus(TaskStatus.SUCCESS);
      task.setError(null);
    } catch (Exception e) {
      log.error("Schedule task {} ({}, handler {}) failed", task.getId(), task.getTaskType(),
          task.getHandlerClass(), e);
      task.setTaskStatus(TaskStatus.FAILED);
      task.setError(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
    } finally {
      UserContext.clear();
    }
    task.setUpdatedTimestamp(System.currentTimeMillis());
    mongoTemplate.save(task);
  }

  private void runSafely() {
    try {
      runScheduledTasks();
    } catch (RuntimeException e) {
      log.error("Schedule task run failed", e);
    }
  }

  @Override
  public synchronized void start() {
    if (runner == null) {
      runner = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "finance-schedule-tasks");
        thread.setDaemon(true);
        return thread;
      });
      runner.scheduleWithFixedDelay(this::runSafely, intervalMillis, intervalMillis,
          TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public synchronized void stop() {
    if (runner != null) {
      runner.shutdownNow();
      runner = null;
    }
  }

  @Override
  public synchronized boolean isRunning() {
    return runner != null;
  }

  @Override
  public boolean isAutoStartup() {
    return true;
  }

  @Override
  public void stop(Runnable callback) {
    stop();
    callback.run();
  }

  @Override
  public int getPhase() {
    return Integer.MAX_VALUE;
  }
}
