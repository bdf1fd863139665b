/*
 * Declares one call that turns an EstimateFallbackPayload into a ScheduleTask. It throws a bare
 * Exception, so callers must catch or rethrow broadly.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.EstimateFallbackPayload;
import com.dortavik.finance.entity.mongo.ScheduleTask;

public interface EstimateFallbackService {
    ScheduleTask createEstimateFallbackTask(EstimateFallbackPayload payload) throws Exception;
}
