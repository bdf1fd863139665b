/*
 * Supplies a ConcurrentTaskScheduler as the TaskScheduler bean, but only while the schedule
 * profile is not active; with that profile active, this bean is absent.
 */
package com.dortavik.expense.invoicing.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

@Configuration
@Profile("!schedule")
public class TaskSchedulerConfig {

  @Bean
  public TaskScheduler taskScheduler() {
    return new ConcurrentTaskScheduler();
  }
}
