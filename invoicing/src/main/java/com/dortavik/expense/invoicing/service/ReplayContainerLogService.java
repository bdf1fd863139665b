/*
 * Marks a replay run as running or successfully completed and reads back its log.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.entity.mongo.ReplayContainerLog;

public interface ReplayContainerLogService {

    void markSuccessfulCompletion();

    void markRunning();

    ReplayContainerLog get();
}
