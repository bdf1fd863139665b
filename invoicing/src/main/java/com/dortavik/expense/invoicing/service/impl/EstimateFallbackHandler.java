/*
 * A scheduled-task handler reverts a failed estimate generation. It reads a JSON payload from the
 * current UserContext and parses it into EstimateFallbackPayload. It then asks EstimateService to
 * move the listed components back to READY_FOR_BILLING and set their billing flag to false.
 * EstimateFallbackServiceImpl writes this payload when it schedules a task that names this bean.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.invoicing.dto.EstimateFallbackPayload;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "estimateFallbackHandler")
public class EstimateFallbackHandler implements ScheduleTaskHandler<String> {

  @Autowired
  private EstimateService estimateService;

  /**
   * Add this as fallback handler for estimate generation, if estimate generation fails so
   * status needs to be reverted and BillingFlag needs to be set back to false.
   */
  @Override
  public String call() throws Exception {
    UserContext userContext = UserContext.current();
    Map<String, String> attributes = userContext.getAttributes();
    String payload  = attributes.get("payload");
    ObjectMapper objectMapper = new ObjectMapper();
    EstimateFallbackPayload estimateFallbackPayload = objectMapper.readValue(payload,
        EstimateFallbackPayload.class);
    // Both change switches are turned on, with READY_FOR_BILLING and false as their targets.
    ComponentRequestDTO componentRequestDTO = ComponentRequestDTO.builder()
        .componentCodes(estimateFallbackPayload.getComponentCodes())
        .changeStatus(true)
        .toStatus(BookStatus.READY_FOR_BILLING)
        .changeBillingFlag(true)
        .toBillingFlag(false).build();
    // valueOf needs the stored string to match an ExpenseType constant name exactly, or it throws
    // IllegalArgumentException.
    estimateService.changeStatusAndBillingFlag(componentRequestDTO, ExpenseType.valueOf(
        estimateFallbackPayload.getExpenseType()));
    // The task has no result value; its work is the status and flag change.
    return null;
  }
}
