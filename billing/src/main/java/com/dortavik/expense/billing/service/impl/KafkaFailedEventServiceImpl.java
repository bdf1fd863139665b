/*
 * Stores failed message events, each with its topic, key, payload and headers, lists them newest
 * first, deletes them by id and publishes the stored row count as a gauge. init must run before
 * setFailedEventCount, because it creates the counter that the gauge reads. Each later call to
 * setFailedEventCount refreshes that value.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.entity.mysql.KafkaFailedEvent;
import com.dortavik.expense.billing.repository.mysql.KafkaFailedEventRepository;
import com.dortavik.expense.billing.service.KafkaFailedEventService;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KafkaFailedEventServiceImpl implements KafkaFailedEventService {

  private static final Logger log = LoggerFactory
      .getLogger(KafkaFailedEventServiceImpl.class);

  public static String KAFKA_FAILED_EVENT_KEY = "vcms.kafka.event.failed.count";

  /**
   * Static, and assigned in init from the value that the meter registry returns for the gauge, so
   * the gauge shows whatever setFailedEventCount last stored. It stays null until init runs.
   */
  public static AtomicLong kafkaFailedEvent;

  @Autowired
  private KafkaFailedEventRepository kafkaFailedEventRepository;

  @Autowired
  MeterRegistry meterRegistry;

  @PostConstruct
  public void init() {
    kafkaFailedEvent = this.meterRegistry.gauge(KAFKA_FAILED_EVENT_KEY, new AtomicLong(0));
  }

  @Override
  public List<KafkaFailedEvent> getAllActiveEvents() {
    List<KafkaFailedEvent> failedEvents =
        kafkaFailedEventRepository.findAllByOrderByCreatedTimestampDesc();
    // A null or empty result is replaced by a new list, so callers never receive null.
    if (CollectionUtils.isEmpty(failedEvents)) {
      failedEvents = new ArrayList<>();
    }
    return failedEvents;
  }

  @Override
  public void saveKafkaFailedEvent(String topic, String key, String payload, String headers) {
    // Any failure while building or saving is logged with its full stack trace and swallowed, so
    // the caller cannot tell whether the event was stored.
    try {
      KafkaFailedEvent failedEvent = new KafkaFailedEvent();
      failedEvent.setTopic(topic);
      failedEvent.setEventPayload(payload);
      failedEvent.setEventKey(key);
      failedEvent.setHeaders(headers);
      kafkaFailedEventRepository.save(failedEvent);
    } catch (Exception exception) {
      log.error("error while persisting kafka failed event, key: {} topic: {} error: {}.",
          key, topic, ExceptionUtils.getFullStackTrace(exception));
    }
  }


  @Override
  public void deleteAll(List<Long> ids) {
    // Null or empty ids return without touching the repository.
    if (CollectionUtils.isEmpty(ids)) {
      return;
    }
    kafkaFailedEventRepository.deleteAll(ids);
  }

  @Override
  public void setFailedEventCount() {
    // For example, with seven stored rows the gauge is set to 7, and it keeps that value until
    // this method is called again.
    kafkaFailedEvent.set(kafkaFailedEventRepository.count());
  }
}
