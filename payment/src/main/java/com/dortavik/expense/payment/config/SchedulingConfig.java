/*
 * Turns on @Scheduled methods only under the schedule profile. It hands the registrar a pool of 10
 * scheduled threads, so several scheduled jobs can run at the same time.
 */
package com.dortavik.expense.payment.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@Profile("schedule")
public class SchedulingConfig implements SchedulingConfigurer {

  @Override
  public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    // The runtime object is a ScheduledExecutorService, which setScheduler accepts. Because the
    // call goes through the configuration proxy, it returns the same bean that is shut down on
    // close.
    taskRegistrar.setScheduler(executorService());
  }

  @Bean
  public TaskScheduler taskScheduler() {
    // This single-thread scheduler is a separate bean, and configureTasks does not use it.
    return new ConcurrentTaskScheduler(Executors.newSingleThreadScheduledExecutor());
  }

  @Bean(destroyMethod = "shutdown")
  public ExecutorService executorService() {
    return Executors.newScheduledThreadPool(10);
  }
}
