/*
 * Contract for registering accumulator jobs with a scheduler and for running one accumulation pass
 * for an accumulator, duration and duration id.
 */
package com.dortavik.expense.invoicing.service.meta;

import com.dortavik.expense.billing.enums.Duration;

public interface EntityAccumulatorSchedulerService {

  void accumulate(Long accumulatorId, Duration duration, Integer durationId);

  void scheduleAccumulators();

}
