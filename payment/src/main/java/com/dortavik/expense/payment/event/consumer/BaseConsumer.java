/*
 * Receives estimate events from Kafka and dispatches each one to a ConsumerHandler chosen by its
 * payload_type header. Handlers register at startup into a static map keyed by payload type.
 * Failures are recorded per record key and payload type in ReplayLogKeyMetadata and the record is
 * sent to the replay topic. While such a row exists, new live records for that key are forwarded
 * to replay instead of being processed, which keeps them queued behind the failed one. Records
 * that come back from replay carry a replay_timestamp header; they are processed and the metadata
 * is updated on success, or skipRestAll is set on failure.
 */
package com.dortavik.expense.payment.event.consumer;

import com.dortavik.expense.payment.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.expense.payment.event.consumer.handler.ConsumerHandler;
import com.dortavik.expense.payment.repository.mongo.ReplayLogKeyMetadataRepository;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

@Component(value = "baseConsumer")
public class BaseConsumer implements HandlerRegistry {

  private static final Logger log = LoggerFactory.getLogger(BaseConsumer.class);

  /**
   * Static registry shared by every instance and filled by handlers' register calls; a payload
   * type with no entry is skipped in doProcessMessage.
   */
  private static Map<String, ConsumerHandler> payloadToHandler = new HashMap<>(0);

  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  @Value("${replay.topic}")
  private String replayTopic;

  @Override
  public void register(ConsumerHandler consumerHandler, String payloadClass) {
    // A repeat registration for the same payload type replaces the earlier handler.
    payloadToHandler.put(payloadClass, consumerHandler);
  }

  @KafkaListener(topics = "${estimate.payment.event.topic}", groupId = "${group.id.config}",
      containerFactory = "concurrentKafkaListenerContainerFactory")
  public void onEstimateEvent(ConsumerRecord<String, String> data) {
    log.info("Received message - {} in partition {} from topic {}. Thread id {}", data.value(),
        data.partition(), data.topic(), Thread.currentThread().getId());
    onMessage(data);
  }

  public void onMessage(ConsumerRecord<String, String> data) {
    RecordHeaders headers = (RecordHeaders) data.headers();
    // Takes the first payload_type header; a record without one makes next() throw
    // NoSuchElementException before anything is processed or sent to replay.
    Header payloadHeader = headers.headers("payload_type").iterator().next();
    // Decoded with the platform default charset.
    String payloadType = new String(payloadHeader.value());

    // Any row for this key and payload type diverts live records away from direct processing,
    // including a row whose replay later succeeded.
    ReplayLogKeyMetadata metadata = replayLogKeyMetadataRepository
        .findFirstByKeyAndGroupKey(data.key(), payloadType);
    if (metadata == null) {
      processMessage(data, payloadType);
    } else {
      // ReplayTopicConsumer adds replay_timestamp when it republishes, so the header marks a
      // record returning from replay; a live record for a key with metadata is forwarded to replay
      // unprocessed.
      Iterator<Header> replayTimestampItr = headers.headers("replay_timestamp").iterator();
      if (replayTimestampItr.hasNext()) {
        processReplayedMessage(data, payloadType, metadata, (RecordHeader) replayTimestampItr.next());
      } else {
        publishToReplay(data);
      }
    }
  }

  /**
   * Catches any handler exception, logs it, stores its message in metadata and forwards the record
   * to replay, so the listener itself never sees the failure.
   */
  public void processMessage(ConsumerRecord<String, String> data, String payloadType) {
    try {
      doProcessMessage(data, payloadType);
    } catch (Exception e) {
      log.error("Process Message Exception e -> {}", ExceptionUtils.getFullStackTrace(e));
      log.error("Exception occurred in processing payload {}.", data.value());
      handleError(data, payloadType, e.getMessage());
    }
  }

  public void doProcessMessage(ConsumerRecord<String, String> data, String payloadType) {
    log.info("Processing message....");
    // Unknown payload types return without error, so they are neither retried nor recorded.
    ConsumerHandler handler = payloadToHandler.get(payloadType);
    if (handler == null) {
      log.info("Skipping unknown payload. No handler found for {}", payloadType);
      return;
    }
    handler.handle(data.value());
  }

  public void processReplayedMessage(ConsumerRecord<String, String> data, String payloadType,
      ReplayLogKeyMetadata metadata, RecordHeader replayTimestampHeader) {
    // skipRestAll is set on any replay failure and nothing in this class clears it, so from then
    // on every replayed record for the key is discarded here.
    if (metadata.getSkipRestAll()) {
      log.info("Skipping message as per skip rest flag....");
      return;
    }
    try {
      log.info("Processing replayed message. Key - {}", data.key());
      doProcessMessage(data, payloadType);
      // Stores the replay timestamp as timestampOfMRS; ReplayTopicConsumer skips replay records at
      // or below it, e.g. after a success stamped 1000, replay copies stamped 900 or 1000 are not
      // republished.
      metadata.setTimestampOfMRS(Long.valueOf(new String(replayTimestampHeader.value())));
      metadata.setStackTrace(null);
      replayLogKeyMetadataRepository.save(metadata);
    } catch (Exception e) {
      log.error("Replay Process Message Exception e -> {}", ExceptionUtils.getFullStackTrace(e));
      log.error("Exception occurred in processing replay payload {}.", data.value());
      metadata.setStackTrace(e.getMessage());
      metadata.setSkipRestAll(true);
      replayLogKeyMetadataRepository.save(metadata);
    }
  }

  /**
   * Creates the metadata row on the first failure or overwrites its stack trace, then republishes;
   * the lookup repeats the one in onMessage because this path is also reached when no row existed.
   */
  public void handleError(ConsumerRecord<String, String> data, String payloadType, String errorMessage) {
    ReplayLogKeyMetadata logKeyMetadata = replayLogKeyMetadataRepository
        .findFirstByKeyAndGroupKey(data.key(), payloadType);
    if (logKeyMetadata == null) {
      logKeyMetadata = new ReplayLogKeyMetadata(data.key(), payloadType, errorMessage);
    } else {
      logKeyMetadata.setStackTrace(errorMessage);
    }
    replayLogKeyMetadataRepository.save(logKeyMetadata);

    publishToReplay(data);
    log.info("Successfully published to replay. Log {}", data.key());
  }

  /**
   * Mutates the consumed record's own headers by adding original_topic_name, which
   * ReplayTopicConsumer reads to choose where to republish.
   */
  private void publishToReplay(ConsumerRecord<String, String> data) {
    log.info("Publishing message to replay topic.... {}", data.key());

    RecordHeaders headers = (RecordHeaders) data.headers();
    RecordHeader originalTopicHeader = new RecordHeader("original_topic_name", data.topic().getBytes());
    headers.add(originalTopicHeader);

    // A null partition lets the producer partition by key; the future returned by send is not
    // awaited.
    ProducerRecord<String, String> record = new ProducerRecord<>(replayTopic,
        null, data.key(), data.value(), headers);
    kafkaTemplate.send(record);

    log.info("Successfully sent to replay topic. {}", data.key());
  }
}
