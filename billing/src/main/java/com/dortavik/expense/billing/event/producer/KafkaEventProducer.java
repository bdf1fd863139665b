/*
 * Publishes billing events to Kafka and keeps a retry store of records that failed to send.
 * Change-log events, contract fan-out events and internal events each get their own record
 * builder, which picks the topic, key and payload_type header and serializes the payload to JSON.
 * Every record goes through sendEvent, whose callback saves the record through
 * KafkaFailedEventService when the send fails. Before a change-log publish or a fan-out, stored
 * failures are read back, sent again and deleted, so a retry is triggered by the next publish, not
 * by a timer.
 */
package com.dortavik.expense.billing.event.producer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.compass.vendorcontractapi.dto.bp.BPContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rp.RPContractDTO;
import com.dortavik.expense.billing.dto.ChangeLogLiteDTO;
import com.dortavik.expense.billing.dto.internal.BaseEventPayload;
import com.dortavik.expense.billing.entity.mysql.KafkaFailedEvent;
import com.dortavik.expense.billing.pojo.partner.ContractFanOutEvent;
import com.dortavik.expense.billing.service.KafkaFailedEventService;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

@Component
public class KafkaEventProducer {
  private static final Logger log = LoggerFactory.getLogger(KafkaEventProducer.class);

  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  @Value("${expense.invoicing.event.topic}")
  private String invoicingEventTopic;

  @Value("${vcms.events.topic}")
  private String contractEventTopic;

  @Value("${expense.billing.internal.event.topic}")
  private String expenseBillingInternalEventTopic;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private KafkaFailedEventService kafkaFailedEventService;

  @Async
  public void sendChangeLogEvent(ChangeLogLiteDTO changeLogLiteDTO) {
    // Starts as null so the catch block can tell a failure in building the record, which leaves
    // nothing to store, from a failure in sending it.
    ProducerRecord<String, String> record = null;
    try {
      preHandle();
      record = prepareRecord(changeLogLiteDTO);
      log.info("publishing contract event to kafka, payload: {}", changeLogLiteDTO);
      sendEvent(record);
    } catch (Exception e) {
      log.info("error while publishing contract event to kafka, payload: {}, e: {}",
          changeLogLiteDTO, ExceptionUtils.getFullStackTrace(e));
      if (record != null) {
        // Covers failures thrown synchronously by send; failures reported later arrive through
        // KafkaResponseListener.onFailure instead.
        persistFailedEvent(record);
      }
    }
  }

  // Re-sends previously failed events before publishing new ones.
  private void preHandle() {
    // Errors are swallowed here so that a broken retry store never blocks the new event that
    // triggered the retry.
    try {
      List<KafkaFailedEvent> failedEvents = kafkaFailedEventService.getAllActiveEvents();
      sendFailedEvents(failedEvents);
    } catch (Exception e) {
      log.error("error while re-sending failed kafka events, e: {}",
          ExceptionUtils.getFullStackTrace(e));
    }
  }

  @Async
  public void fanOutContractActivation(BPContractDTO bpContractDTO) {
    preHandle();
    // Both ends are month ids from DurationUtils, and rangeClosed includes both, so ids 100 to 102
    // yield three events, 100, 101 and 102; if the expiry month comes before the effective month
    // the range is empty and nothing is sent.
    int fromMonth = DurationUtils.getMonthLocalEpoch(bpContractDTO.getEffectiveDate());
    int toMonth = DurationUtils.getMonthLocalEpoch(bpContractDTO.getExpiryDate());
    IntStream.rangeClosed(fromMonth, toMonth).forEach(monthId -> {
      // The try is per month, so one failed month is logged and skipped while the rest are still
      // sent; these failures are not stored for retry.
      try {
        ProducerRecord<String, String> record = prepareRecord(ContractFanOutEvent.builder()
            .contractCode(bpContractDTO.getCode())
            .expenseType(ExpenseType.BP)
            .vendorCode(bpContractDTO.getContractProfileDTO().getVendorCode())
            .ouCode(bpContractDTO.getContractProfileDTO().getOuDetails().getOuCode())
            .monthId(monthId)
            .build());
        log.info("publishing contract event to kafka, payload: {}", record);
        sendEvent(record);
      } catch (Exception e) {
        log.info("error while publishing contract event to kafka, payload: {},e: {}", bpContractDTO,
            ExceptionUtils.getFullStackTrace(e));
      }
    });
  }

  @Async
  public void fanOutContractActivation(RPContractDTO rpContractDTO) {
    preHandle();
    // Same fan-out as the BP overload, tagged ExpenseType.RP so consumers can tell the two apart
    // by the expense_type header.
    int fromMonth = DurationUtils.getMonthLocalEpoch(rpContractDTO.getEffectiveDate());
    int toMonth = DurationUtils.getMonthLocalEpoch(rpContractDTO.getExpiryDate());
    IntStream.rangeClosed(fromMonth, toMonth).forEach(monthId -> {
      try {
        ProducerRecord<String, String> record = prepareRecord(ContractFanOutEvent.builder()
            .contractCode(rpContractDTO.getCode())
            .expenseType(ExpenseType.RP)
            .vendorCode(rpContractDTO.getContractProfileDTO().getVendorCode())
            .ouCode(rpContractDTO.getContractProfileDTO().getOuDetails().getOuCode())
            .monthId(monthId)
            .build());
        log.info("publishing contract event to kafka, payload: {}", record);
        sendEvent(record);
      } catch (Exception e) {
        log.info("error while publishing contract event to kafka, payload: {},e: {}", rpContractDTO,
            ExceptionUtils.getFullStackTrace(e));
      }
    });
  }

  private ProducerRecord<String, String> prepareRecord(ChangeLogLiteDTO changeLogLiteDTO)
      throws Exception {
    RecordHeaders headers = new RecordHeaders();
    headers.add(
        new RecordHeader("payload_type", "CHANGE_LOG_CREATED".getBytes()));
    // Partition 0 is fixed, so all change-log events share one partition and keep their send
    // order; the book code is the key.
    return new ProducerRecord<String, String>(invoicingEventTopic, 0,
        changeLogLiteDTO.getBookCode(), objectMapper.writeValueAsString(changeLogLiteDTO),
        headers);
  }

  private ProducerRecord<String, String> prepareRecord(BaseEventPayload baseEventPayload)
      throws IOException {
    RecordHeaders headers = new RecordHeaders();
    headers.add(
        new RecordHeader("payload_type", baseEventPayload.getEventType().name().getBytes()));
    // The partition is null, so Kafka's partitioner chooses it, by the event key when one is set.
    return new ProducerRecord<String, String>(expenseBillingInternalEventTopic, null,
        baseEventPayload.getEventKey(), objectMapper.writeValueAsString(baseEventPayload),
        headers);
  }

  private ProducerRecord<String, String> prepareRecord(ContractFanOutEvent contractFanOutEvent)
      throws Exception {
    RecordHeaders headers = new RecordHeaders();
    headers.add(
        new RecordHeader("payload_type", "PARTNER_CONTRACT_FAN_OUT".getBytes()));
    headers.add(
        new RecordHeader("expense_type", contractFanOutEvent.getExpenseType().name().getBytes()));
    // The key comes from ContractFanOutEvent.getKey(), and the payload_type and expense_type
    // headers let consumers route records without parsing the body.
    return new ProducerRecord<String, String>(contractEventTopic, 0,
        contractFanOutEvent.getKey(), objectMapper.writeValueAsString(contractFanOutEvent),
        headers);
  }

  private void sendEvent(ProducerRecord<String, String> record) {
    ListenableFuture<SendResult<String, String>> callBack = kafkaTemplate.send(record);
    // The listener holds both the record and this producer, so a failure reported later can still
    // be stored with its exact topic, key, value and headers.
    callBack.addCallback(new KafkaResponseListener(record, this));
  }

  private void sendFailedEvents(List<KafkaFailedEvent> failedEvents) {
    // Records are built before any send, so a stored event whose headers cannot be parsed is
    // logged and left in the store, and is neither sent nor deleted.
    Map<Long, ProducerRecord<String, String>> idVsRecord = new HashMap<>();
    if (CollectionUtils.isEmpty(failedEvents)) {
      return;
    }
    for (KafkaFailedEvent event : failedEvents) {
      try {
        // Re-sent records always go to partition 0, whatever partition the first attempt used.
        ProducerRecord<String, String> record = new ProducerRecord<String, String>(
            event.getTopic(), 0, event.getEventKey(), event.getEventPayload(),
            deserializeHeader((Map<String, String>) objectMapper.readValue(event.getHeaders(), Map.class)));
        idVsRecord.put(event.getId(), record);
      } catch (Exception e) {
        log.error("cannot create producer record for event id: {}", event.getId());
      }
    }
    List<Long> ids = new ArrayList<>();
    idVsRecord.forEach((id, record) -> {
      sendEvent(record);
      ids.add(id);
    });
    // Ids are deleted once their records are handed to the template, before the send results
    // arrive; if a re-send then fails, onFailure stores it again as a new event.
    kafkaFailedEventService.deleteAll(ids);
  }

  private void persistFailedEvent(ProducerRecord record) {
    try {
      // A null key or value makes toString throw; that is caught below and the event is only
      // logged.
      kafkaFailedEventService
          .saveKafkaFailedEvent(record.topic(), record.key().toString(), record.value().toString(),
              serializeHeader(record.headers()));
    } catch (Exception e) {
      log.error(
          "couldn't persist failed kafka event. Event will be lost. key: {}, topic: {}, error: {}.",
          record.key(), record.topic(), ExceptionUtils.getFullStackTrace(e));
    }
  }

  private String serializeHeader(Headers recordHeaders) {
    try {
      // Headers are kept as a key-to-string map, so repeated header keys collapse to the last
      // value; on any error this method returns null instead of throwing.
      Map<String, String> headersMap = new HashMap<>();
      for (Header header : recordHeaders) {
        headersMap.put(header.key(), new String(header.value()));
      }
      return objectMapper.writeValueAsString(headersMap);
    } catch (Exception e) {
      log.error("cannot serialize headers.");
      return null;
    }
  }

  private Headers deserializeHeader(Map<String, String> headersMap) {
    // Reverses serializeHeader, turning each string value back into bytes with the platform
    // default charset, the same charset used when it was stored.
    Headers headers = new RecordHeaders();
    for (Map.Entry<String, String> entry : headersMap.entrySet()) {
      headers.add(new RecordHeader(entry.getKey(), entry.getValue().getBytes()));
    }
    return headers;
  }

  /**
   * Unlike the other publishers this runs on the caller's thread and skips the retry pass; errors
   * while building the record are only logged.
   */
  public void sendInternalEvent(BaseEventPayload baseEventPayload) {
    try {
      ProducerRecord<String, String> record = prepareRecord(baseEventPayload);
      log.info("publishing internal event to kafka, payload: {}", record);
      sendEvent(record);
    } catch (Exception e) {
      log.info("error while publishing internal event to kafka, payload: {},e: {}",
          baseEventPayload, ExceptionUtils.getFullStackTrace(e));
    }
  }

  /**
   * Callback for one send, created per record in sendEvent.
   */
  public static class KafkaResponseListener
      implements ListenableFutureCallback<SendResult<String, String>> {
    private static final Logger log = LoggerFactory.getLogger(KafkaResponseListener.class);
    private ProducerRecord<String, String> record;
    private KafkaEventProducer eventProducer;

    KafkaResponseListener(ProducerRecord<String, String> record, KafkaEventProducer eventProducer) {
      this.record = record;
      this.eventProducer = eventProducer;
    }

    @Override
    public void onFailure(Throwable throwable) {
      log.info(" fail to send record {}", record);
      try {
        // Delegates to the outer producer so failed sends from every publish path end up in the
        // same retry store.
        eventProducer.persistFailedEvent(record);
      } catch (Exception e) {
        log.error(
            "couldn't persist failed kafka event. Event will be lost. key: {}, topic: {}, error: {}.",
            record.key(), record.topic(), ExceptionUtils.getFullStackTrace(e));
      }
    }

    @Override
    public void onSuccess(SendResult<String, String> stringStringSendResult) {
      log.info(" successfully send record {}", record);
    }
  }
}
