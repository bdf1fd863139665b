/*
 * Consumes internal contract-untag events. The handler registers under RLH_CONTRACT_UN_TAG at
 * startup, parses each JSON payload, and asks the book service to move the named book back to spot
 * using the contract's code.
 */
package com.dortavik.expense.billing.event.consumer.handler.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.dto.internal.RlhContractUnTagEventDTO;
import com.dortavik.expense.billing.enums.InternalEventType;
import com.dortavik.expense.billing.event.consumer.BaseConsumer;
import com.dortavik.expense.billing.event.consumer.handler.ConsumerHandler;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.vms.enums.ExpenseType;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class RlhContractUnTagHandler implements ConsumerHandler {
  private static final Logger log = LoggerFactory.getLogger(RlhContractUnTagHandler.class);

  private final BaseConsumer baseConsumer;
  private final ObjectMapper objectMapper;
  private final RlhFeederBookService rlhFeederBookService;

  @PostConstruct
  private void init() {
    // Registering by the enum's name ties this handler to that event type in the base consumer.
    baseConsumer.register(this, InternalEventType.RLH_CONTRACT_UN_TAG.name());
  }

  @Override
  public void handle(String payload, ExpenseType expenseType) {
    try {
      RlhContractUnTagEventDTO tagEventDTO =
          objectMapper.readValue(payload, RlhContractUnTagEventDTO.class);
      // Unlike the tag handler, the contract here is required: a payload without one throws a
      // NullPointerException at getCode, which the catch below logs and wraps.
      rlhFeederBookService.updateBookToSpot(
          tagEventDTO.getBookCode(), tagEventDTO.getRlhFeederContractDTO().getCode());
    } catch (Exception e) {
      // Every failure is rethrown as ExpenseBillingException after the raw payload is logged.
      log.error("Error handling Contract Tag Event {}. Error - ", payload, e);
      throw new ExpenseBillingException(e);
    }
  }
}
