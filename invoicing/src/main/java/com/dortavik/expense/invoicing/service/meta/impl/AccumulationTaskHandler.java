/*
 * Runs a scheduled accumulation from a payload in the current user context's attributes. The
 * handler is registered under a fixed bean name, reads the "payload" attribute and hands its three
 * dash-separated parts to the accumulator service.
 */
package com.dortavik.expense.invoicing.service.meta.impl;

import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.invoicing.service.meta.EntityAccumulatorService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "nonContractedExpenseAccumulationHandler")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AccumulationTaskHandler implements ScheduleTaskHandler<String> {

  private final EntityAccumulatorService entityAccumulatorService;

  @Override
  public String call() {
    UserContext userContext = UserContext.current();
    Map<String, String> attributes = userContext.getAttributes();
    String payload = attributes.get("payload");
    // The payload must look like id-durationName-durationId; for example "42-<name>-7" runs
    // accumulator 42 for Duration.valueOf(name) and duration id 7. A missing attribute, fewer than
    // three parts, or a name that is not a Duration constant makes this line throw.
    entityAccumulatorService.accumulate(Long.valueOf(payload.split("-")[0]), Duration.valueOf(payload.split("-")[1]), Integer.valueOf(payload.split("-")[2]));
    // The task has no result to report, so it returns null.
    return null;
  }
}
