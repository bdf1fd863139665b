/*
 * Builds a manually started Kafka listener container for the replay topic, wires it to
 * ReplayTopicConsumer and wraps its start and stop. Starting sets the consumer's window end to the
 * current time and records a RUNNING state through ReplayContainerLogService. Stopping closes the
 * window and records completion. The container is held in a static field created once in init, so
 * all calls act on the same container. start and stop are synchronized on this bean.
 */
package com.dortavik.expense.payment.event.listenercontainer;

import com.dortavik.expense.payment.event.consumer.ReplayTopicConsumer;
import com.dortavik.expense.payment.service.ReplayContainerLogService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.config.ContainerProperties;
import org.springframework.stereotype.Component;

@Component(ReplayTopicListenerContainer.replayListenerContainerBeanName)
public class ReplayTopicListenerContainer implements ListenerContainer {

  private static final Logger log =
      LoggerFactory.getLogger(ReplayTopicListenerContainer.class);
  public static final String replayListenerContainerBeanName = "replayListener";
  /**
   * Static and created only while still null, so a second instance of this bean reuses the first
   * container and its settings.
   */
  private static KafkaMessageListenerContainer<Integer, String> container;

  @Autowired
  @Qualifier("replayConsumer")
  private MessageListener replayConsumer;

  @Autowired
  private ReplayContainerLogService replayContainerLogService;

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
    // Uses the same group id property as BaseConsumer's listener, so the replay consumer joins
    // that group.
    ContainerProperties containerProps = new ContainerProperties(replayTopic);
    containerProps.setIdleEventInterval(idleEventInterval);
    // With RECORD the container commits after each listener call, when it manages commits, that
    // is, when enable.auto.commit is false.
    containerProps.setAckMode(AbstractMessageListenerContainer.AckMode.RECORD);
    containerProps.setMessageListener(replayConsumer);
    containerProps.setGroupId(consumerGroupId);

    if (container == null) {
      container = createContainer(containerProps);
      container.setBeanName(replayListenerContainerBeanName);
      // Auto-startup is off, so the container runs only after start(); ReplayTopicConsumer's
      // scheduled idle check stops it.
      container.setAutoStartup(false);
    }
  }

  private KafkaMessageListenerContainer<Integer, String> createContainer(ContainerProperties containerProps) {
    Map<String, Object> props = consumerProps();
    DefaultKafkaConsumerFactory<Integer, String> cf = new DefaultKafkaConsumerFactory<>(props);
    return new KafkaMessageListenerContainer<>(cf, containerProps);
  }

  /**
   * Consumer settings come from properties; keys and values use StringDeserializer, matching the
   * String records ReplayTopicConsumer reads.
   */
  private Map<String, Object> consumerProps() {
    Map<String, Object> props = new HashMap<>();
    props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServersConfig);
    props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, autoOffsetReset);
    props.put(ConsumerConfig.GROUP_ID_CONFIG, consumerGroupId);
    props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, enableAutoCommitConfig);
    props.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, autoCommitIntervalMillis);
    props.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, sessionTimeoutMillis);
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
    props.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, maxPollInterval);
    props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxPollRecords);
    return props;
  }

  @Override
  public synchronized void stop() {
    if (this.isRunning()) {
      log.info("[EXPENSE_PAYMENT_REPLAY] - Replay container stopping....");
      ((ReplayTopicConsumer) replayConsumer).setRunningTimeWindowEndTimestamp(Long.MIN_VALUE);
      container.stop();
      log.info("[EXPENSE_PAYMENT_REPLAY] - Replay container successfully stopped.");
      // Every stop of a running container is logged as complete, including a stop made by restart.
      replayContainerLogService.markSuccessfulCompletion();
    } else {
      log.info("[EXPENSE_PAYMENT_REPLAY] - Replay container already stopped! Skipping....");
    }
  }

  @Override
  public void restart() {
    stop();
    start();
  }

  @Override
  public synchronized void start() {
    try {
      if (!isRunning()) {
        log.info("[EXPENSE_PAYMENT_REPLAY] - Replay container starting...");
        ((ReplayTopicConsumer) replayConsumer).setRunningTimeWindowEndTimestamp(DateTime.now().getMillis());
        container.start();
        log.info("[EXPENSE_PAYMENT_REPLAY] - Replay container successfully started.");
        replayContainerLogService.markRunning();
      } else {
        log.info("[EXPENSE_PAYMENT_REPLAY] - Replay container is already running! Skipping....");
      }
    } catch (Exception e) {
      log.error("[EXPENSE_PAYMENT_REPLAY] - Error occurred while starting replay container. Error - {}",
                ExceptionUtils.getFullStackTrace(e));
    }
  }

  @Override
  public boolean isRunning() {
    return container.isRunning();
  }
}
