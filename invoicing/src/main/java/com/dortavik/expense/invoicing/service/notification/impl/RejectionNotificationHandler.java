/*
 * Handles a scheduled task that sends a rejection notification for one estimate. Its input comes
 * from the current UserContext's "payload" attribute, which holds the estimate number and the
 * previous EstimateStatus name joined by a comma. call() loads the estimate, builds its lite DTO
 * and passes both, with the old status, to NotificationService.
 */
package com.dortavik.expense.invoicing.service.notification.impl;

import com.dortavik.expense.invoicing.dto.EstimateLiteDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("rejectionNotificationHandler")
public class RejectionNotificationHandler implements ScheduleTaskHandler<String> {

  @Autowired
  private EstimateService estimateService;

  @Autowired
  private NotificationService notificationService;

  @Override
  public String call() throws Exception {
    UserContext user = UserContext.current();
    Map<String, String> attributeMap = user.getAttributes();
    // If the attribute is missing, split fails here. A payload with no comma leaves payload[1] out
    // of range, and a name that is not an EstimateStatus constant makes valueOf throw; each
    // exception propagates out of call().
    String[] payload = attributeMap.get("payload").split(",");
    String estimateNumber = payload[0];
    EstimateStatus oldStatus = EstimateStatus.valueOf(payload[1]);
    final Estimate estimate = estimateService.getByEstimateNumber(estimateNumber, true);
    final EstimateLiteDTO estimateLiteDTO = estimateService.getLite(estimate);
    notificationService.sendRejectionNotification(estimate, estimateLiteDTO, oldStatus);
    return null;
  }

}
