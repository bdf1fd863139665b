/*
 * Scheduled-task handler that takes the metadata id from the "payload" attribute of the current
 * UserContext and has RlhFeederBookService calculate the route km-based charge for it. It returns
 * an empty string on success. A failure is logged and then rethrown.
 */
package com.dortavik.expense.billing.service.rlhfeeder.taskhandler;

import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("rlhFeederRouteKmAccumulationHandler")
public class RlhFeederRouteKmAccumulationHandler implements ScheduleTaskHandler<String> {

  private static final Logger log =
      LoggerFactory.getLogger(RlhFeederRouteKmAccumulationHandler.class);

  @Autowired private RlhFeederBookService rlhFeederBookService;

  @Override
  public String call() throws Exception {
    try {
      Map<String, String> attributeMap = UserContext.current().getAttributes();
      String metadataId = attributeMap.get("payload");
      rlhFeederBookService.calculateRouteKmBasedCharge(metadataId);
      // The empty string is only a completion marker, because the charge is written by the service
      // and not returned.
      return "";
    } catch (Exception e) {
      log.error("Exception accumulating route km charge {} - {}", e.getMessage(), e);
      // Rethrowing after logging keeps the failure visible to the task runner instead of reporting
      // it as a success.
      throw e;
    }
  }
}
