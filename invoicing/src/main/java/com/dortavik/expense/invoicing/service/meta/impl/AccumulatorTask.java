/*
 * A Runnable that carries one accumulator id, duration and duration id, and calls the scheduler
 * service's accumulate with them when run.
 */
package com.dortavik.expense.invoicing.service.meta.impl;

import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.invoicing.service.meta.EntityAccumulatorSchedulerService;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AccumulatorTask implements Runnable {

  private Long accumulatorId;

  private Duration duration;

  private Integer durationId;

  private EntityAccumulatorSchedulerService entityAccumulatorSchedulerService;

  @Override
  public void run() {
    entityAccumulatorSchedulerService.accumulate(accumulatorId, duration, durationId);
  }
}
