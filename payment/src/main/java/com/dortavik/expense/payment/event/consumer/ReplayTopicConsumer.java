/*
 * Consumes the replay topic and republishes eligible records to the topic they came from, tagged
 * with a replay_timestamp header that BaseConsumer uses to recognise them. A record is republished
 * only if it predates the current run's window end, carries original_topic_name, has
 * ReplayLogKeyMetadata for its key and group key, and is newer than that metadata's last
 * successful replay timestamp. ReplayTopicListenerContainer starts and stops the listener and sets
 * the window end each time. A scheduled check stops the container once no record has arrived for
 * more than a minute. When seekToBeginning is set, the next partition assignment rewinds to offset
 * 0.
 */
package com.dortavik.expense.payment.event.consumer;

import com.dortavik.expense.payment.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.expense.payment.event.listenercontainer.ListenerContainer;
import com.dortavik.expense.payment.repository.mongo.ReplayLogKeyMetadataRepository;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ConsumerSeekAware;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component(value = "replayConsumer")
public class ReplayTopicConsumer implements MessageListener<String, String>, ConsumerSeekAware {

  /**
   * Read on each partition assignment and reset to false after a rewind, so each time it is set
   * causes at most one seek.
   */
  public static AtomicBoolean seekToBeginning = new AtomicBoolean(false);
  private static final Logger log = LoggerFactory.getLogger(ReplayTopicConsumer.class);
  /**
   * Records at or after this timestamp wait for a later run; with Long.MIN_VALUE, set on stop,
   * every record compares as out of window and is skipped.
   */
  private Long runningTimeWindowEndTimestamp;
  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;
  @Autowired
  private KafkaTemplate kafkaTemplate;
  @Value("${replay.topic}")
  private String replayTopic;
  @Autowired
  @Qualifier(value = "replayListener")
  private ListenerContainer listenerContainer;
  /**
   * Starts at epoch zero, so a check before any record or assignment finds it far in the past and
   * calls stop, which does nothing when the container is not running.
   */
  private static DateTime replayEventConsumedLatestAt = new DateTime(0L);

  /**
   * Runs every five minutes; minutesBetween truncates, so "more than 1" needs two whole idle
   * minutes, e.g. 1 minute 59 seconds gives 1 and the container keeps running.
   */
  @Scheduled(fixedRate = 300_000L)
  public void stopReplayContainer() {
    synchronized (this) {
      log.info("[EXPENSE_PAYMENT_REPLAY] comparing now {}, to last consumed time {}", DateTime
              .now().getMillis(), replayEventConsumedLatestAt.getMillis());
      if (Minutes.minutesBetween(replayEventConsumedLatestAt, DateTime.now()).getMinutes() > 1) {
        listenerContainer.stop();
      }
    }
  }

  @Override
  public void onMessage(ConsumerRecord<String, String> data) {
    log.info("Consuming replay message - {} with timestamp {}, offset {}",
            data.value(), data.timestamp(), data.offset());
    // Updated before any filtering, so skipped records also keep the container alive.
    replayEventConsumedLatestAt = DateTime.now();

    String groupKey = null;
    // Record timestamps are epoch milliseconds, the same unit as the window end from
    // DateTime.now().getMillis(); e.g. with a window end of 1000, a record stamped 999 is handled
    // and one stamped 1000 waits.
    if (data.timestamp() >= runningTimeWindowEndTimestamp) {
      log.info(
          "Received out of window event. Skipping for now. This one will be processed in next cycle. dataT {}, windowT {}",
          data.timestamp(), runningTimeWindowEndTimestamp
      );
      return;
    }
    // Without original_topic_name there is no destination, so the record is dropped.
    if (!data.headers().headers("original_topic_name").iterator().hasNext()) {
      log.warn("[FATAL] No headers found in payload. Corrupted payload!");
      return;
    }
    String originalTopic = new String(
        data.headers().headers("original_topic_name").iterator().next().value());
    if (data.headers().headers("payload_type").iterator().hasNext()) {
      groupKey = new String(data.headers().headers("payload_type").iterator().next().value());
    }
    // Falls back to the original topic name when payload_type is missing or empty; the check below
    // catches the case where both are empty.
    groupKey = StringUtils.isEmpty(groupKey) ? originalTopic : groupKey;
    if (StringUtils.isEmpty(groupKey)) {
      log.warn("[FATAL] Invalid replay group key for topic {}. Cannot replay the payload {}",
          groupKey, data.value());
      return;
    }
    // No metadata means nothing is recorded as failed for this key and group, so there is nothing
    // to replay.
    ReplayLogKeyMetadata metadata = replayLogKeyMetadataRepository
        .findFirstByKeyAndGroupKey(data.key(), groupKey);
    if (null == metadata) {
      log.warn("[WARN] Skipping replay of payload with key {} as no replay metadata present..",
          data.key());
      return;
    }
    // timestampOfMRS is written by BaseConsumer after a successful replay; e.g. with a value of
    // 5000, a record stamped 5000 is treated as already consumed.
    if (data.timestamp() <= metadata.getTimestampOfMRS()) {
      log.info("Skipping replay of payload with key - {} as it is already successfully consumed",
          data.key());
      return;
    }
    replayMessage(data, originalTopic);
  }

  private void replayMessage(ConsumerRecord<String, String> data, String topic) {
    log.info("Republishing to original topic {}", topic);
    RecordHeaders headers = ((RecordHeaders) data.headers());
    // Removes any earlier replay_timestamp before adding, because BaseConsumer reads only the
    // first value of that header.
    headers.remove("replay_timestamp");
    // The stamp is this replay record's own timestamp, which BaseConsumer saves as timestampOfMRS
    // when handling succeeds.
    RecordHeader timestampHeader = new RecordHeader("replay_timestamp", String.valueOf(data.timestamp
            ()).getBytes
            ());
    headers.add(timestampHeader);
    ProducerRecord producerRecord = new ProducerRecord<String, String>(topic, null, data.key(), data
            .value(), headers);
    kafkaTemplate.send(producerRecord);
    log.info("Republished payload for key - {}. Payload - {} to topic - {}", data.key(), data
            .value(), topic);
  }

  @Override
  public void registerSeekCallback(ConsumerSeekCallback callback) {

  }

  @Override
  public void onPartitionsAssigned(Map<TopicPartition, Long> assignments,
                                   ConsumerSeekCallback callback) {
    // Counts the assignment as activity so the scheduled check does not stop the container right
    // after it starts.
    replayEventConsumedLatestAt = DateTime.now();
    if (seekToBeginning.get()) {
      log.info(
              "[EXPENSE_PAYMENT_REPLAY] - Replay consumer was successfully completed in last run. Will restart from 0 offset...");
      // Rewinds partition 0 only; any other partitions of the replay topic keep their positions.
      callback.seekToBeginning(replayTopic, 0);
      seekToBeginning.set(false);
    } else {
      log.info(
              "[EXPENSE_PAYMENT_REPLAY] - Consumer group rebalanced midway or replay consumer was not successfully completed in last run. Will continue consuming from last offset for 0th partition");
    }
  }

  @Override
  public void onIdleContainer(Map<TopicPartition, Long> assignments,
                              ConsumerSeekCallback callback) {
  }

  /**
   * Called by ReplayTopicListenerContainer on each start and stop.
   */
  public void setRunningTimeWindowEndTimestamp(Long runningTimeWindowEndTimestamp) {
    this.runningTimeWindowEndTimestamp = runningTimeWindowEndTimestamp;
  }
}
