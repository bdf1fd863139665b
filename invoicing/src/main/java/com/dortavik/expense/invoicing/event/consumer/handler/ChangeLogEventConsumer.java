/*
 * Consumes "CHANGE_LOG_CREATED" events: each JSON payload becomes a ChangeLogLiteDTO that is
 * passed to the estimate change-log service. Any error in parsing or handling is logged with the
 * full payload and stack trace, then rethrown as an ExpenseInvoicingException.
 */
package com.dortavik.expense.invoicing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.dto.ChangeLogLiteDTO;
import com.dortavik.expense.invoicing.event.consumer.BaseConsumer;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.notes.EstimateChangeLogEventService;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChangeLogEventConsumer implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(ChangeLogEventConsumer.class);

  @Autowired
  private BaseConsumer baseConsumer;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private EstimateChangeLogEventService estimateChangeLogEventService;

  @PostConstruct
  private void init() {
    baseConsumer.register(this, "CHANGE_LOG_CREATED");
  }

  @Override
  public void handle(String payload) {
    try {
      ChangeLogLiteDTO changeLogLiteDTO = objectMapper.readValue(payload, ChangeLogLiteDTO.class);
      estimateChangeLogEventService.handleChangeLogs(changeLogLiteDTO);
    } catch (Exception e) {
      log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils.getFullStackTrace(e));
      // The exception carries only the cause's message; the full stack trace appears only in the
      // log line above.
      throw new ExpenseInvoicingException(String.format("Error consuming payload. Error - %s", e.getMessage()));
    }
  }
}
