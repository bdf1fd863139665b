/*
 * Publishes fuel bill status changes to Kafka, but only for finance rejection; any other status is
 * logged and dropped. The bill codes and status are serialized to JSON and wrapped in a
 * PrimeEventPayload envelope typed FUEL_BILL_STATUS_CHANGE with the current time. That envelope is
 * serialized again and sent to the configured topic.
 */
package com.dortavik.expense.billing.event.producer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.dto.PrimeFuelBillEventDTO;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.vms.dtos.prime.PrimeEventPayload;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@EnableAsync
public class ExpenseEventProducer {

  private static final Logger log = LoggerFactory.getLogger(ExpenseEventProducer.class);
  private final KafkaTemplate<String, String> kafkaTemplate;
  private final ObjectMapper objectMapper;

  @Value("${compass.to.prime.fuel.bill.event.topic}")
  private String compassToPrimeFuelBillEvent;

  /**
   * When invoked through the Spring proxy this runs on another thread, so the caller returns
   * before the send and does not receive the exception thrown below.
   */
  @Async
  public void sendFuelEvent(List<String> billCodes, BookStatus status) {
    if (!BookStatus.FINANCE_REJECTED.equals(status)) {
      log.info("Not sending event because we only send event for finance rejection, for bill codes: {}, to status: {} ",
          billCodes, status);
      return;
    }
    try {
      PrimeFuelBillEventDTO primeFuelBillEvent = new PrimeFuelBillEventDTO(billCodes,
          BookStatus.DISSOLVED.equals(status) ? BookStatus.NOT_PAID : status);
      String payload = objectMapper.writeValueAsString(primeFuelBillEvent);
      log.info("publishing fuel bill event to prime for billCodes: {}, status: {} ", billCodes, status);
      PrimeEventPayload eventPayload = prepareEventPayload(payload,
          PrimeEventPayload.CompassPrimeEventType.FUEL_BILL_STATUS_CHANGE, DateTime.now().getMillis());
      // The inner payload is embedded as a JSON string, so consumers must parse it twice. The
      // record is sent with no key.
      kafkaTemplate.send(compassToPrimeFuelBillEvent, objectMapper.writeValueAsString(eventPayload));
    } catch (Exception exception) {
      log.error("error while publishing fuel bill event to prime for billCodes: {} status: {} , e: {} ", billCodes,
          status, ExceptionUtils.getFullStackTrace(exception));
      // The wrapped exception carries only the bill codes; the cause and stack trace appear only
      // in the log above.
      throw new ExpenseBillingException(
          String.format("Publishing event to kafka failed for billCodes - %s", billCodes));
    }
  }

  /**
   * Public helper that fills an envelope with the payload string, event type and creation
   * timestamp; it does no serialization itself.
   */
  public PrimeEventPayload prepareEventPayload(String payload,
      PrimeEventPayload.CompassPrimeEventType compassPrimeEventType, Long timestamp) {
    PrimeEventPayload primeEventPayload = new PrimeEventPayload();
    primeEventPayload.setPayload(payload);
    primeEventPayload.setCompassPrimeEventType(compassPrimeEventType);
    primeEventPayload.setEventCreationTimestamp(timestamp);
    return primeEventPayload;
  }
}
