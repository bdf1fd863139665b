/*
 * Scheduled-task handler that reads the "payload" attribute of the current UserContext as a
 * metadata id, has RlhFeederBookService calculate the km-based charge for it, and returns an empty
 * Response. Any exception from the service propagates to the caller unchanged.
 */
package com.dortavik.expense.billing.service.rlhfeeder.taskhandler;

import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("rlhFeederKmAccumulationHandler")
public class RlhFeederKmAccumulationHandler implements ScheduleTaskHandler<Response> {

  @Autowired private RlhFeederBookService rlhFeederBookService;

  @Override
  public Response call() throws Exception {
    Map<String, String> attributeMap = UserContext.current().getAttributes();
    // The task's argument arrives through the context attributes, not through call(), so this key
    // must be set before the handler runs. A missing key passes null on to the service.
    String metadataId = attributeMap.get("payload");
    rlhFeederBookService.calculateKmBasedCharge(metadataId);
    return new Response();
  }
}
