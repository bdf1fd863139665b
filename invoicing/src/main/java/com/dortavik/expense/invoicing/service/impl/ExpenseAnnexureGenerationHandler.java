/*
 * A scheduled-task handler that generates the annexure of one estimate. It reads the estimate
 * number from the attributes of the current user context and hands that number to the estimate
 * service. The attributes must already be in place when call runs.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("expenseAnnexureGenerationHandler")
public class ExpenseAnnexureGenerationHandler implements ScheduleTaskHandler<String> {

  private static final Logger log = LoggerFactory.getLogger(ExpenseAnnexureGenerationHandler.class);

  @Autowired
  private EstimateService estimateService;

  @Override
  public String call() throws Exception {
    UserContext context = UserContext.current();
    Map<String, String> payload = context.getAttributes();
    // The estimate number is stored under the attribute key "payload". If that key is missing,
    // null is logged and passed on unchanged.
    String estimateNumber = payload.get("payload");
    log.info("Executing annexure generation task for Estimate[" + estimateNumber + "]");
    estimateService.generateAnnexure(estimateNumber);
    // The task produces no result of its own, so it returns null.
    return null;
  }
}
