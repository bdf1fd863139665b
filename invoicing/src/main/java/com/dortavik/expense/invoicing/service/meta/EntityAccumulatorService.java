/*
 * Contract for storing accumulator definitions and running an accumulation for one accumulator
 * over one duration bucket. It also lists the active accumulators, either as entities or as DTOs
 * filtered by entity code.
 */
package com.dortavik.expense.invoicing.service.meta;

import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.invoicing.dto.meta.EntityAccumulatorDTO;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityAccumulator;

import java.util.List;

public interface EntityAccumulatorService {

  void upsertEntityAccumulator(EntityAccumulatorDTO entityAccumulatorDTO);

  void accumulate(Long accumulatorId, Duration duration, Integer durationId);

  /**
   * The scheduler service walks this list to register jobs, reading each accumulator's durations,
   * fixed delay and cron.
   */
  List<EntityAccumulator> getActiveAccumulators();

  List<EntityAccumulatorDTO> getActiveAccumulatorsByEntityCode(String raw);
}
