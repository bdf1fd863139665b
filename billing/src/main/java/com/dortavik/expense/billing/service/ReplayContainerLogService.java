/*
 * Declares marking the replay container log as running or as successfully completed, and reading
 * it; none of these take arguments.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.entity.mongo.ReplayContainerLog;

public interface ReplayContainerLogService {

    void markSuccessfulCompletion();

    void markRunning();

    ReplayContainerLog get();

}
