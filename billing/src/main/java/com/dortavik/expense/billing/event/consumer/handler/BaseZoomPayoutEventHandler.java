/*
 * Receives the TRIP_PAYOUT, PRS_PAYOUT and DRS_PAYOUT events through BaseConsumer, which sends
 * each of those payloads to handle. handle parses the JSON into RlhFeederDataRequestDTO and passes
 * it to ZoomVendorPayoutService. The expenseType argument is not read. Dependencies arrive through
 * a Lombok-generated public autowired constructor.
 */
package com.dortavik.expense.billing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhFeederDataRequestDTO;
import com.dortavik.expense.billing.enums.ZoomEventName;
import com.dortavik.expense.billing.event.consumer.BaseConsumer;
import com.dortavik.expense.billing.exceptions.ConsumerRecordMalformedException;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.ZoomVendorPayoutService;
import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.vms.enums.ExpenseType;

import javax.annotation.PostConstruct;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired), access = AccessLevel.PUBLIC)
@Slf4j
public class BaseZoomPayoutEventHandler implements ConsumerHandler {

  private final BaseConsumer baseConsumer;

  private final ObjectMapper objectMapper;

  private final ZoomVendorPayoutService zoomVendorPayoutService;

  private final RlhFeederBookService rlhFeederBookService;

  /**
   * Runs after constructor injection, so baseConsumer is set; the same instance is registered
   * under all three event names.
   */
  @PostConstruct
  private void init() {
    baseConsumer.register(this, ZoomEventName.TRIP_PAYOUT.name());
    baseConsumer.register(this, ZoomEventName.PRS_PAYOUT.name());
    baseConsumer.register(this, ZoomEventName.DRS_PAYOUT.name());
  }

  @Override
  public void handle(String payload, ExpenseType expenseType)
      throws ConsumerRecordMalformedException {
    log.info("Received payload from Zoom for {} ", payload);
    try {
      RlhFeederDataRequestDTO rlhFeederDataRequestDTO = objectMapper
          .readValue(payload, RlhFeederDataRequestDTO.class);

      zoomVendorPayoutService.handleEvent(rlhFeederDataRequestDTO);
    } catch (ConsumerRecordMalformedException e) {
      throw e;
    } catch (Exception e) {
      log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils
          .getFullStackTrace(e));
      throw new ExpenseBillingException(String.format(
          "Error occurred for payload %s, error %s", payload, ExceptionUtils
              .getFullStackTrace(e)));

    }

  }
}
