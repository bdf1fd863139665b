/*
 * Handles ESTIMATE_APPROVED events by parsing the JSON payload into a NoteEstimateDTO and having
 * PayableEntityService create a payable from it. It registers itself with BaseConsumer after
 * injection, so dispatch to it works only once this bean is initialised.
 */
package com.dortavik.expense.payment.event.consumer.handler;

import com.dortavik.expense.invoicing.dto.NoteEstimateDTO;
import com.dortavik.expense.payment.event.consumer.BaseConsumer;
import com.dortavik.expense.payment.service.impl.PayableEntityService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EstimateApprovedHandler implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(EstimateApprovedHandler.class);

  @Autowired
  private BaseConsumer baseConsumer;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private PayableEntityService payableEntityService;

  @PostConstruct
  private void init() {
    // The registration string must equal the payload_type header value exactly.
    baseConsumer.register(this, "ESTIMATE_APPROVED");
  }

  @Override
  public void handle(String payload) {
    NoteEstimateDTO estimate;
    try {
      estimate = objectMapper.readValue(payload, NoteEstimateDTO.class);
    } catch (IOException e) {
      // The unchecked wrapper lets BaseConsumer catch the parse failure and route the record to
      // replay.
      throw new IllegalArgumentException("Unreadable approved estimate: " + e.getMessage(), e);
    }
    log.info("Approved estimate {} received", estimate.getEstimateIdentifier());
    payableEntityService.createPayableEntity(estimate);
  }
}
