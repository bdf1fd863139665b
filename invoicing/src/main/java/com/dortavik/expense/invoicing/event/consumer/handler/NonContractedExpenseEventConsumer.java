/*
 * Consumes "NON_CONTRACTED_EXPENSE_EVENT" events: each JSON payload becomes an EntityRowDTO and is
 * upserted as an entity row. Any error is logged with the payload and full stack trace, then
 * rethrown as an ExpenseInvoicingException carrying only the cause's message.
 */
package com.dortavik.expense.invoicing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;
import com.dortavik.expense.invoicing.event.consumer.BaseConsumer;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.meta.EntityRowService;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor_ = {@Autowired})
public class NonContractedExpenseEventConsumer implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(NonContractedExpenseEventConsumer.class);

  private final BaseConsumer baseConsumer;

  private final ObjectMapper objectMapper;

  private final EntityRowService entityRowService;

  @PostConstruct
  private void init() {
    baseConsumer.register(this, "NON_CONTRACTED_EXPENSE_EVENT");
  }

  @Override
  public void handle(String payload) {
    try {
      EntityRowDTO entityRowDTO = objectMapper.readValue(payload, EntityRowDTO.class);
      entityRowService.upsertEntityRow(entityRowDTO);
    } catch (Exception e) {
      log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException(String.format("Error consuming payload. Error - %s", e.getMessage()));
    }
  }
}
