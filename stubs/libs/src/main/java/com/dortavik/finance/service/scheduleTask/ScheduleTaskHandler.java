// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.scheduleTask;

import java.util.concurrent.Callable;

/**
 * A bean that runs schedule tasks; it finds the task's payload in
 * {@code UserContext.current().getAttributes().get("payload")}.
 */
public interface ScheduleTaskHandler<T> extends Callable<T> {
}
