package com.dortavik.finance.service.scheduleTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class ScheduleTaskServiceTest {

  @Test
  public void failingTaskIsRecordedAndTheNextTaskStillRuns() {
    List<String> payloads = new ArrayList<>();
    StaticApplicationContext context = new StaticApplicationContext();
    context.getBeanFactory().registerSingleton("failingHandler",
        (ScheduleTaskHandler<String>) () -> {
          throw new IllegalStateException("vendor not found");
        });
    context.getBeanFactory().registerSingleton("payloadHandler",
        (ScheduleTaskHandler<String>) () -> {
          payloads.add(UserContext.current().getAttributes().get("payload"));
          return null;
        });
    ScheduleTask failing = task("1", "failingHandler", "EST-1");
    ScheduleTask succeeding = task("2", "payloadHandler", "EST-2");
    MongoTemplate mongoTemplate = mock(MongoTemplate.class);
    when(mongoTemplate.find(any(Query.class), eq(ScheduleTask.class)))
        .thenReturn(Arrays.asList(failing, succeeding));
    when(mongoTemplate.findAndModify(any(Query.class), any(Update.class), eq(ScheduleTask.class)))
        .thenReturn(new ScheduleTask());

    new ScheduleTaskService(mongoTemplate, context, 5000).runScheduledTasks();

    assertEquals(TaskStatus.FAILED, failing.getTaskStatus());
    assertEquals("vendor not found", failing.getError());
    assertEquals(TaskStatus.SUCCESS, succeeding.getTaskStatus());
    assertEquals(Arrays.asList("EST-2"), payloads);
    assertTrue(UserContext.current().getAttributes().isEmpty());
  }

  private static ScheduleTask task(String id, String handler, String payload) {
    ScheduleTask task = new ScheduleTask();
    task.setId(id);
    task.setHandlerClass(handler);
    task.setPayload(payload);
    task.setTaskStatus(TaskStatus.SCHEDULED);
    return task;
  }
}
