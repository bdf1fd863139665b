/*
 * Builds one Kafka listener container for the replay topic, with the "replayConsumer" listener and
 * consumer settings taken from properties, and starts and stops it on request instead of with the
 * application. The container is held in a static field, so every instance of this class controls
 * the same container. start gives the replay consumer the current time as the end of its running
 * time window before starting and marks the replay log as running; stop sets that end to
 * Long.MIN_VALUE, stops the container and marks the run as complete. Callers must let init run
 * before using any other method.
 */
package com.dortavik.expense.invoicing.event.listener;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;

import com.dortavik.expense.invoicing.event.consumer.ReplayTopicConsumer;
import com.dortavik.expense.invoicing.service.ReplayContainerLogService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.config.ContainerProperties;
import org.springframework.stereotype.Component;

@Component(ReplayTopicListenerContainer.replayListenerContainerBeanName)
public class ReplayTopicListenerContainer implements ListenerContainer {

  private static final Logger log = LoggerFactory.getLogger(ReplayTopicListenerContainer.class);

  public static final String replayListenerContainerBeanName = "replayListener";

  /**
   * Static and created only once in init, so a second instance of this class reuses the first
   * container and its settings.
   */
  private static KafkaMessageListenerContainer<Integer, String> container;

  @Autowired
  @Qualifier("replayConsumer")
  private MessageListener replayConsumer;

  @Autowired
  private ReplayContainerLogService replayContainerLogService;

  @Value("${consumer.concurrency.level}")
  private int consumerConcurrencyLevel;

  @Value("${consumer.poll.timeout.millis}")
  private int consumerPollTimeoutMillis;

  @Value("${bootstrap.servers}")
  private String bootstrapServersConfig;

  @Value("${enable.auto.commit.config}")
  private Boolean enableAutoCommitConfig;

  @Value("${auto.commit.interval.ms.config}")
  private int autoCommitIntervalMillis;

  @Value("${session.timeout.ms.config}")
  private int sessionTimeoutMillis;

  @Value("${group.id.config}")
  private String consumerGroupId;

  @Value("${auto.offset.reset.config}")
  private String autoOffsetReset;

  @Value("${max.poll.interval.ms.config}")
  private int maxPollInterval;

  @Value("${replay.max.poll.records.config}")
  private int maxPollRecords;

  @Value("${replay.idle.event.interval}")
  private long idleEventInterval;

  @Value("${replay.topic}")
  private String replayTopic;

  @PostConstruct
  private synchronized void init() {
    ContainerProperties containerProps = new ContainerProperties(replayTopic);
    // When no records arrive for this many milliseconds, the container publishes an idle event
    // through the publisher given to registerEventPublisher.
    containerProps.setIdleEventInterval(idleEventInterval);
    // RECORD ack mode commits each record's offset as soon as the listener finishes with it.
    containerProps.setAckMode(AbstractMessageListenerContainer.AckMode.RECORD);
    containerProps.setMessageListener(replayConsumer);
    containerProps.setGroupId(consumerGroupId);

    if (container == null) {
      container = createContainer(containerProps);
      container.setBeanName(replayListenerContainerBeanName);
      // With auto startup off, the container stays stopped when the context starts until start is
      // called.
      container.setAutoStartup(false);
    }
  }

  /**
   * Builds the consumer factory from the properties in consumerProps and wraps it in a single
   * container for the replay topic.
   */
  private KafkaMessageListenerContainer<Integer, String> createContainer(ContainerProperties containerProps) {

    Map<String, Object> props = consumerProps();
    DefaultKafkaConsumerFactory<Integer, String> cf = new DefaultKafkaConsumerFactory<>(props);
    return new KafkaMessageListenerContainer<>(cf, containerProps);
  }

  private Map<String, Object> consumerProps() {
    Map<String, Object> props = new HashMap<>();
    props.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServersConfig);
    props.put(AUTO_OFFSET_RESET_CONFIG, autoOffsetReset);
    props.put(GROUP_ID_CONFIG, consumerGroupId);
    props.put(ENABLE_AUTO_COMMIT_CONFIG, enableAutoCommitConfig);
    props.put(AUTO_COMMIT_INTERVAL_MS_CONFIG, autoCommitIntervalMillis);
    props.put(SESSION_TIMEOUT_MS_CONFIG, sessionTimeoutMillis);
    props.put(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
    props.put(VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
    props.put(MAX_POLL_INTERVAL_MS_CONFIG, maxPollInterval);
    props.put(MAX_POLL_RECORDS_CONFIG, maxPollRecords);
    return props;
  }

  @Override
  public synchronized void stop() {
    // Stopping an already stopped container only logs, so markSuccessfulCompletion is not recorded
    // twice.
    if (this.isRunning()) {
      log.info("Replay container stopping....");
      ((ReplayTopicConsumer) replayConsumer).setRunningTimeWindowEndTimestamp(Long.MIN_VALUE);
      container.stop();
      log.info("Replay container successfully stopped.");
      replayContainerLogService.markSuccessfulCompletion();
    } else {
      log.info("Replay container already stopped! Skipping....");
    }
  }

  @Override
  public void restart() {
    // Each call is synchronized on its own, so another thread can run start or stop between these
    // two calls.
    stop();
    start();
  }

  @Override
  public synchronized void start() {
    try {
      if (!this.isRunning()) {
        log.info("Replay container starting...");
        ((ReplayTopicConsumer) replayConsumer).setRunningTimeWindowEndTimestamp(DateTime.now().getMillis());
        container.start();
        log.info("Replay container successfully started.");
        replayContainerLogService.markRunning();
      } else {
        log.info("Replay container is already running! Skipping....");
      }
    } catch (Exception e) {
      // Errors are logged and swallowed, so the caller cannot tell that start failed, and
      // markRunning is skipped.
      log.error("Could not start replay container. Error - {}", e);
    }
  }

  @Override
  public void registerEventPublisher(ApplicationEventPublisher publisher) {
    // Lets the container publish its own events, such as the idle events set up in init, to this
    // publisher.
    container.setApplicationEventPublisher(publisher);
  }

  @Override
  public boolean isRunning() {
    // Delegates to the shared container, so it throws if init has not created it yet.
    return container.isRunning();
  }
}
