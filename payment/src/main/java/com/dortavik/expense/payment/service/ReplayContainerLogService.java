/*
 * Contract for marking a replay container log as running or successfully completed, and reading
 * it.
 */
package com.dortavik.expense.payment.service;

import com.dortavik.expense.payment.entity.mongo.ReplayContainerLog;

public interface ReplayContainerLogService {

  void markSuccessfulCompletion();

  void markRunning();

  ReplayContainerLog get();
}
