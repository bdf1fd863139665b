/*
 * Reads the replay topic and republishes each eligible record to the topic it came from, tagged
 * with a replay_timestamp header that the main consumer uses to recognise replays. Only records
 * older than the running time window's end are handled, and the first record at or past it stops
 * the listener container. Records are skipped when they lack an original topic header, have no
 * replay metadata, or are no newer than the metadata's last successful replay timestamp. The
 * static seekToBeginning flag is set by the scheduled task and consumed on partition assignment to
 * decide whether to rewind partition 0.
 */
package com.dortavik.expense.invoicing.event.consumer;

import com.dortavik.expense.invoicing.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.expense.invoicing.event.listener.ListenerContainer;
import com.dortavik.expense.invoicing.repository.mongo.ReplayLogKeyMetadataRepository;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ConsumerSeekAware;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.stereotype.Component;

@Component("replayConsumer")
public class ReplayTopicConsumer implements MessageListener<String, String>, ConsumerSeekAware {

  private static final Logger log = LoggerFactory.getLogger(ReplayTopicConsumer.class);

  /**
   * Static and atomic because the scheduled task sets it while the listener thread reads and
   * clears it.
   */
  public static AtomicBoolean seekToBeginning = new AtomicBoolean(Boolean.FALSE);

  /**
   * onMessage compares every record's timestamp with this value, so it has to be set through the
   * setter before records arrive.
   */
  private Long runningTimeWindowEndTimestamp;

  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

  @Autowired
  private KafkaTemplate kafkaTemplate;

  @Value("${replay.topic}")
  private String replayTopic;

  @Autowired
  @Qualifier("replayListener")
  private ListenerContainer listenerContainer;


  @Override
  public void onMessage(ConsumerRecord<String, String> data) {
    log.info("Consuming replay message - {} with timestamp {}, offset {}", data.value(),
        data.timestamp(), data.offset());
    String payloadType = null;
    // The record is not republished, and the container stops for this cycle; the log message
    // states the rest wait for the next cycle.
    if (data.timestamp() >= runningTimeWindowEndTimestamp) {
      log.info("Received out of window event. Stopping replay container."
          + " Remaining Payloads (including this one) will be processed in next cycle.");
      listenerContainer.stop();
      return;
    }
    if (!data.headers().headers("original_topic_name").iterator().hasNext()) {
      log.error("No headers found in payload. Corrupted payload!");
      return;
    }
    String originalTopic = new String(
        data.headers().headers("original_topic_name").iterator().next().value());

    // The payload_type header wins. When it is absent or empty, the original topic name becomes
    // the group key for the metadata lookup.
    if (data.headers().headers("payload_type").iterator().hasNext()) {
      payloadType = new String(data.headers().headers("payload_type")
          .iterator()
          .next()
          .value());
    }
    if (StringUtils.isEmpty(payloadType)) {
      payloadType = originalTopic;
    }
    ReplayLogKeyMetadata metadata = replayLogKeyMetadataRepository.findByKeyAndGroupKey(data.key(),
        payloadType);
    if (metadata == null) {
      log.error("Skipping replay of payload with key {}. No replay metadata present..", data.key());
      return;
    }
    // Example: with timestampOfMRS 1000, a record stamped 1000 is skipped and one stamped 1001 is
    // republished. Once the main consumer handles that replay successfully, timestampOfMRS becomes
    // 1001.
    if (data.timestamp() <= metadata.getTimestampOfMRS()) {
      log.info("Skipping replay of payload with key - {}. "
          + "Already successfully consumed", data.key());
      return;
    }
    replayMessage(data, originalTopic);
  }

  private void replayMessage(ConsumerRecord<String, String> data, String originalTopic) {
    RecordHeaders headers = (RecordHeaders) data.headers();
    // Any earlier replay_timestamp is removed so the record carries exactly one, holding the
    // current replay-topic timestamp that the main consumer stores on success.
    headers.remove("replay_timestamp");
    RecordHeader timestampHeader = new RecordHeader("replay_timestamp",
        String.valueOf(data.timestamp()).getBytes());
    headers.add(timestampHeader);
    // Sent to partition 0 of the original topic with the same key and value; the
    // original_topic_name header stays on the record.
    ProducerRecord<String, String> record = new ProducerRecord<>(
        originalTopic, 0, data.key(), data.value(), headers);
    kafkaTemplate.send(record);
    log.info("Republished payload for key - {}. Payload - {} to topic - {}", data.key(),
        data.value(), originalTopic);
  }

  /**
   * Seeks are done only through the callback passed to onPartitionsAssigned.
   */
  @Override
  public void registerSeekCallback(ConsumerSeekCallback callback) {
    //NoOp
  }

  /**
   * The flag is cleared after the first rewind, so a later rebalance in the same run resumes from
   * committed offsets instead of replaying everything again. Only partition 0 is rewound, which is
   * the partition replay records are published to.
   */
  @Override
  public void onPartitionsAssigned(Map<TopicPartition, Long> assignments,
      ConsumerSeekCallback callback) {
    if (seekToBeginning.get()) {
      log.info("Replay consumer was successfully completed in last run. Will restart from 0 offset...");
      callback.seekToBeginning(replayTopic, 0);
      seekToBeginning.set(Boolean.FALSE);
    } else {
      log.info("Consumer group rebalanced midway or "
          + "replay consumer was not successfully completed in last run. "
          + "Will continue consuming from last offset for 0th partition");
    }
  }

  @Override
  public void onIdleContainer(Map<TopicPartition, Long> assignments,
      ConsumerSeekCallback callback) {
    // NoOp
  }

  /**
   * Must be called before the container delivers records, since onMessage compares against this
   * value.
   */
  public void setRunningTimeWindowEndTimestamp(Long runningTimeWindowEndTimestamp) {
    this.runningTimeWindowEndTimestamp = runningTimeWindowEndTimestamp;
  }
}
