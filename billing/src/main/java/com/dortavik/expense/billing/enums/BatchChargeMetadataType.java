/*
 * Lists the batch accumulation kinds stored in BatchChargeMetadata.type. Each pairs a handler name
 * string with a TaskType, held as scheduleTaskType.
 */
package com.dortavik.expense.billing.enums;

import com.dortavik.finance.enums.TaskType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum BatchChargeMetadataType {
  RLH_FEEDER_KM_BASED("rlhFeederKmAccumulationHandler", TaskType.RLH_FEEDER_KM_ACCUMULATION),
  RLH_FEEDER_WEIGHT_BASED("rlhFeederWeightAccumulationHandler",
      TaskType.RLH_FEEDER_WEIGHT_ACCUMULATION),
  RLH_FEEDER_ROUTE_KM_BASED("rlhFeederRouteKmAccumulationHandler",
      TaskType.RLH_FEEDER_ROUTE_KM_ACCUMULATION),
  RLH_FEEDER_ROUTE_WEIGHT_BASED("rlhFeederRouteWeightAccumulationHandler",
      TaskType.RLH_FEEDER_ROUTE_WEIGHT_ACCUMULATION);

  private final String handler;
  private final TaskType scheduleTaskType;
}
