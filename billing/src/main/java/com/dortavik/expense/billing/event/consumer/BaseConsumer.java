/*
 * Receives Kafka records from several topics, finds the ConsumerHandler registered under the
 * record's payload_type header and passes it the value. Two listeners first derive that header and
 * the record key from a wrapper message in the value when the header is missing; every path then
 * meets in onMessage. A replay-log entry, looked up by record key and payload type, decides
 * whether a record is handled now, handled as a replay, or forwarded to the replay topic. A failed
 * first attempt writes an entry and republishes; a failed replay flags the entry so later replays
 * are skipped.
 */
package com.dortavik.expense.billing.event.consumer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.expense.billing.event.consumer.handler.ConsumerHandler;
import com.dortavik.expense.billing.exceptions.ConsumerRecordMalformedException;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mongo.ReplayLogKeyMetadataRepository;
import com.dortavik.expense.billing.zoom.model.ZoomBaseMessage;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.zoom.billing.dto.GlobalBaseMessage;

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
   * Prefix for replay-log keys written for records that could not be parsed or validated; a
   * millisecond suffix is appended, so these entries are keyed apart from the record keys that
   * onMessage looks up.
   */
  private static final String failedBaseDeserializationKey = "BASE_FAILURE";
  /**
   * Maps a payload type name to its handler and is filled through register; being static, it is
   * shared by every BaseConsumer instance, and a second registration under the same name replaces
   * the first.
   */
  private static Map<String, ConsumerHandler> payloadToHandler = new HashMap<>(0);

  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  @Autowired
  private ObjectMapper objectMapper;

  @Value("${replay.topic}")
  private String replayTopic;


  @Override
  public void register(ConsumerHandler consumerHandler, String payloadClass) {
    payloadToHandler.put(payloadClass, consumerHandler);
  }

  /**
   * Records from these topics go straight to onMessage, which reads payload_type with no fallback,
   * so they are expected to carry that header already.
   */
  @KafkaListener(topics = {"${vcms.events.topic}", "${expense.book.topic}",
      "${expense.billing.internal.event.topic}", "${prime.to.compass.fuel.event.topic}"},
      groupId = "${group.id.config}",
      containerFactory = "concurrentKafkaListenerContainerFactory")
  public void onContractEvent(ConsumerRecord<String, String> data) {
    log.info("Received message - {} in partition {} from topic {}. Thread id {}", data.value(), data.partition(), data.topic(),
        Thread.currentThread().getId());
    onMessage(data);
  }

  /**
   * When the payload type header is absent, derives it and the record key from the
   * GlobalBaseMessage in the payload before processing.
   */
  @KafkaListener(topics = "${expense.billing.consignment.topic}", groupId = "${group.id.config}",
      containerFactory = "concurrentKafkaListenerContainerFactory")
  public void onCommunicationEvent(ConsumerRecord<String, String> data) {
    log.info("Received message - {} in partition {} from topic {}. Thread id {}", data.value(), data.partition(), data.topic(),
        Thread.currentThread().getId());

    // Without the header the value is parsed as a GlobalBaseMessage and its event name becomes the
    // payload type; an unparseable value throws from getCompassBaseMessage before any replay entry
    // is written.
    if (!data.headers().headers("payload_type").iterator().hasNext()) { // payload type header not found
      GlobalBaseMessage globalBaseMessage = getCompassBaseMessage(data);
      if (globalBaseMessage.getEntityId() == null || globalBaseMessage.getEventName() == null) {
        String reason = "No entityId or event name in payload";
        registerBaseMessageDeserializationFailure(data, reason);
        throw new ExpenseBillingException(reason);
      }

      Header payloadTypeHeader = new RecordHeader("payload_type", globalBaseMessage.getEventName().getBytes());
      data.headers().add(payloadTypeHeader);

      // ConsumerRecord has no key setter, so a copy is built that keeps topic, partition, offset,
      // value and the extended headers but uses the entity id as key; the replay log is then
      // looked up by entity id.
      ConsumerRecord<String, String> zoomConsumerRecord = new ConsumerRecord<String, String>(data.topic(), data.partition(),
          data.offset(), data.timestamp(), data.timestampType(), data.checksum(), data.serializedKeySize(), data.serializedValueSize(),
          globalBaseMessage.getEntityId().toString(), data.value(), data.headers());
      onMessage(zoomConsumerRecord);
    } else {
      onMessage(data);
    }
  }

  @KafkaListener(topics = "${zoom.payout.topic}", groupId = "${group.id.config}",
      containerFactory = "concurrentKafkaListenerContainerFactory")
  public void onZoomPayoutEvent(ConsumerRecord<String, String> data) {
    log.info("Received message - {} in partition {} from topic {}. Thread id {}", data.value(), data.partition(), data.topic(),
        Thread.currentThread().getId());

    // Same fallback as onCommunicationEvent, but the wrapper also needs a metadata map with an
    // rlhFeederDataRequestDTO entry, because that entry, not the whole wrapper, becomes the value
    // passed on.
    if (!data.headers().headers("payload_type").iterator().hasNext()) { // payload type header not found
      ZoomBaseMessage zoomBaseMessage = getZoomBaseMessage(data);
      if (zoomBaseMessage.getEntityId() == null || zoomBaseMessage.getEventName() == null
          || zoomBaseMessage.getMetadata() == null
          || zoomBaseMessage.getMetadata().get("rlhFeederDataRequestDTO") == null) {
        String reason = "No entityId or event name in payload";
        registerBaseMessageDeserializationFailure(data, reason);
        throw new ExpenseBillingException(reason);
      }

      String payload = (String) zoomBaseMessage.getMetadata().get("rlhFeederDataRequestDTO");

      // The event name here is an enum, so its constant name is used as the payload type.
      Header payloadTypeHeader = new RecordHeader("payload_type", zoomBaseMessage.getEventName().name().getBytes());
      data.headers().add(payloadTypeHeader);

      ConsumerRecord<String, String> zoomConsumerRecord = new ConsumerRecord<String, String>(data.topic(), data.partition(), data.offset(),
          data.timestamp(), data.timestampType(), data.checksum(), data.serializedKeySize(), data.serializedValueSize(), zoomBaseMessage.getEntityId().toString(),
          payload, data.headers());
      onMessage(zoomConsumerRecord);
    } else {
      onMessage(data);
    }
  }


  /**
   * Saves the topic and reason under a timestamped key only; nothing goes to the replay topic, so
   * the caller's throw is the only other outcome.
   */
  private void registerBaseMessageDeserializationFailure(ConsumerRecord<String, String> data, String reason) {
    log.warn("[FATAL] Failed to validate zoom payload to ZoomBaseMessage {}.Error - {}", data.value(), reason);
    replayLogKeyMetadataRepository
        .save(new ReplayLogKeyMetadata(failedBaseDeserializationKey + '-' + System.currentTimeMillis(), data.topic(), reason));
    log.info("Saved log replay for payload {}", data.value());
  }

  private GlobalBaseMessage getCompassBaseMessage(ConsumerRecord<String, String> data) {
    try {
      return objectMapper.readValue(data.value(), GlobalBaseMessage.class);
    } catch (Exception e) {
      log.warn("Exception occurred in parsing payload as GlobalBaseMessage. Error - {}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException("Could not parse payload as GlobalBaseMessage");
    }
  }

  private ZoomBaseMessage getZoomBaseMessage(ConsumerRecord<String, String> data) {
    try {
      return objectMapper.readValue(data.value(), ZoomBaseMessage.class);
    } catch (Exception e) {
      log.warn("Exception occurred in parsing payload as ZoomBaseMessage. Error - {}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException("Could not parse payload as ZoomBaseMessage");
    }
  }

  /**
   * Requires a payload_type header, or next throws. With no replay-log entry for this key and
   * payload type the record is handled directly. With one, an earlier record of the key failed: a
   * record carrying replay_timestamp is a replay handled against that entry, while a fresh record
   * is sent to the replay topic instead of being handled now.
   */
  public void onMessage(ConsumerRecord<String, String> data) {
    RecordHeaders headers = (RecordHeaders) data.headers();
    Header payloadHeader = headers.headers("payload_type").iterator().next();
    String payloadType = new String(payloadHeader.value());

    ReplayLogKeyMetadata metadata = replayLogKeyMetadataRepository
        .findFirstByKeyAndGroupKey(data.key(), payloadType);
    if (metadata == null) {
      processMessage(data, payloadType);
    } else {
      RecordHeaders recordHeaders = (RecordHeaders) data.headers();
      Iterator<Header> replayTimestampItr = recordHeaders.headers("replay_timestamp").iterator();
      if (replayTimestampItr.hasNext()) {
        processReplayedMessage(data, payloadType, metadata, (RecordHeader) replayTimestampItr.next());
      } else {
        publishToReplay(data);
      }
    }
  }

  /**
   * Malformed-record failures are logged under a timestamped key only, so they do not hold back
   * later records of the same key; any other exception goes to handleError, which blocks the key
   * and republishes.
   */
  public void processMessage(ConsumerRecord<String, String> data, String payloadType) {
    try {
      doProcessMessage(data, payloadType);
    } catch (ConsumerRecordMalformedException e) {
      log.error("Process Message Exception e -> {}", ExceptionUtils.getFullStackTrace(e));
      log.error("Exception occurred in processing payload {}.", data.value());
      handleMalformedEvent(data, e.getMessage());
    } catch (Exception e) {
      log.error("Process Message Exception e -> {}", ExceptionUtils.getFullStackTrace(e));
      log.error("Exception occurred in processing payload {}.", data.value());
      handleError(data, payloadType, e.getMessage());
    }
  }

  private void handleMalformedEvent(ConsumerRecord<String, String> data, String message) {
    replayLogKeyMetadataRepository
      .save(new ReplayLogKeyMetadata(failedBaseDeserializationKey + '-' + System.currentTimeMillis(), data.topic(), message));
  }

  /**
   * Payload types with no registered handler are dropped without error. An expense_type header
   * becomes an ExpenseType by constant name; a name with no matching constant throws
   * IllegalArgumentException, which processMessage treats as an ordinary failure.
   */
  public void doProcessMessage(final ConsumerRecord<String, String> data, String payloadType)
      throws ConsumerRecordMalformedException {
    log.info("Processing message....");
    ConsumerHandler handler = payloadToHandler.get(payloadType);
    if (handler == null) {
      log.info("Skipping unknown payload. No handler found for {}", payloadType);
      return;
    }
    if(data.headers().headers("expense_type").iterator().hasNext()) {
      Header payloadHeader = data.headers().headers("expense_type").iterator().next();
      handler.handle(data.value(), ExpenseType.valueOf(new String(payloadHeader.value())));
    }
    else
      handler.handle(data.value(), null);
  }

  public void processReplayedMessage(ConsumerRecord<String, String> data, String payloadType, ReplayLogKeyMetadata metadata,
                                     RecordHeader replayTimestampHeader) {
    // Once a replay for this entry has failed, the catch below sets this flag, and every later
    // replay for the same key and payload type is dropped here until the flag is cleared.
    if (metadata.getSkipRestAll()) {
      // Skipping rest of the batch also...
      log.info("Skipping message as per skip rest flag....");
      return;
    }
    try {
      log.info("Processing replayed message. Key - {}", data.key());
      doProcessMessage(data, payloadType);
      // The header's decimal text is stored as the last processed replay time, e.g. text 1234
      // stores 1234L; non-numeric text throws here and falls into the catch, so the entry is
      // flagged even though the handler already ran.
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
   * Creates the entry for this key and payload type, or overwrites its stored error, so onMessage
   * diverts later records of the key; then republishes the failed record.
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
   * The consumed record's own headers object is reused, so payload_type, expense_type and any
   * replay_timestamp travel along and original_topic_name is also added to data. Partition is
   * null, letting the producer's partitioner choose it.
   */
  private void publishToReplay(ConsumerRecord<String, String> data) {
    log.info("Publishing message to replay topic.... {}", data.key());

    RecordHeaders headers = (RecordHeaders) data.headers();
    RecordHeader originalTopicHeader = new RecordHeader("original_topic_name", data.topic().getBytes());
    headers.add(originalTopicHeader);

    final ProducerRecord<String, String> record = new ProducerRecord<>(replayTopic,
        null, data.key(), data.value(), headers);
    this.kafkaTemplate.send(record);

    log.info("Successfully sent to replay topic. {}", data.key());
  }
}
