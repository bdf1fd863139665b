/*
 * Handles CONSIGNMENT_CHARGE_UPDATE events, registering with BaseConsumer at startup. For each
 * message it reads the outer JSON, takes the "payload" field as a string that holds a second JSON
 * document, and maps that to ConsignmentBookDTO. It then passes the DTO to
 * ConsignmentDetailService inside a transaction. Any failure is rethrown as the unchecked
 * ExpenseBillingException, which lets Spring's default rollback rule undo the transaction.
 */
package com.dortavik.expense.billing.event.consumer.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.enums.Event;
import com.dortavik.expense.billing.event.consumer.BaseConsumer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.zoom.billing.dto.ConsignmentBookDTO;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConsignmentEventHandler implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(ConsignmentEventHandler.class);

  @Autowired
  private BaseConsumer baseConsumer;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private ConsignmentDetailService consignmentDetailService;

  @PostConstruct
  private void init() {
    baseConsumer.register(this, Event.CONSIGNMENT_CHARGE_UPDATE.name());
  }

  @Override
  @Transactional
  public void handle(String payload, ExpenseType expenseType) {
    log.info("Received payload from Zoom-Billing for {} event : {}",
        Event.CONSIGNMENT_CHARGE_UPDATE, payload);
    try {
      JsonNode node = objectMapper.readTree(payload);
      // The "payload" field is expected to hold JSON text; asText returns that string, which is
      // parsed a second time, e.g. {"payload":"{\"cnote\":\"X1\"}"} yields cnote X1. If the field
      // is missing, get returns null and the resulting exception is wrapped below.
      node = node.get("payload");
      ConsignmentBookDTO consignmentBookDTO = objectMapper.readValue(node.asText(),
          ConsignmentBookDTO.class);
      // A DTO with no cnote is logged and the method returns normally, so no exception reaches the
      // caller and nothing is passed to the service.
      if(null == consignmentBookDTO.getCnote()) {
        log.error("Event received with empty cnote. Ignoring payload: {}", payload);
        return;
      }
      consignmentDetailService.handleConsignmentUpdateEvent(consignmentBookDTO);
    } catch (Exception e) {
      log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils
          .getFullStackTrace(e));
      throw new ExpenseBillingException(String.format(
          "Error occurred for payload %s, error %s", payload, ExceptionUtils
              .getFullStackTrace(e)));
    }
  }
}
