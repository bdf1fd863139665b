// Part of the outside-services HTTP stand-in (it stands in for the company's outside servers): reads a Kafka
// topic from its beginning on a background thread, for the outside services that keep what is published there.
package com.dortavik.stubs.servers.outside;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicFollower {

  private static final Logger log = LoggerFactory.getLogger(TopicFollower.class);
  private static final long RETRY_MILLIS = 2000;

  private final Map<TopicPartition, Long> nextOffsets = new HashMap<>();
  private final String bootstrap;
  private final String topic;
  private final String name;
  private final Consumer<String> onValue;

  public TopicFollower(String bootstrap, String topic, String name, Consumer<String> onValue) {
    this.bootstrap = bootstrap;
    this.topic = topic;
    this.name = name;
    this.onValue = onValue;
  }

  /** Consumes the topic on a background thread, waiting quietly while Kafka is not up. */
  public void start() {
    Thread consumer = new Thread(this::consume, name);
    consumer.setDaemon(true);
    consumer.start();
  }

  private void consume() {
    while (true) {
      waitForBroker();
      Properties properties = new Properties();
      properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
      properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
      properties.put(ConsumerConfig.RECONNECT_BACKOFF_MAX_MS_CONFIG, "10000");
      try (KafkaConsumer<String, String> consumer =
          new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
        // no consumer group: every copy of the stand-in reads the whole topic, from the beginning
        // or from where this process stopped
        List<PartitionInfo> infos = consumer.partitionsFor(topic);
        if (infos == null || infos.isEmpty()) {
          sleep();
          continue;
        }
        List<TopicPartition> partitions = new ArrayList<>();
        infos.forEach(info -> partitions.add(new TopicPartition(topic, info.partition())));
        consumer.assign(partitions);
        for (TopicPartition partition : partitions) {
          Long next = nextOffsets.get(partition);
          if (next == null) {
            consumer.seekToBeginning(List.of(partition));
          } else {
            consumer.seek(partition, next);
          }
        }
        while (true) {
          for (ConsumerRecord<String, String> record : consumer.poll(1000)) {
            onValue.accept(record.value());
            nextOffsets.put(new TopicPartition(record.topic(), record.partition()), record.offset() + 1);
          }
        }
      } catch (RuntimeException e) {
        log.warn("Consumer of {} stopped, restarting: {}", topic, e.toString());
        sleep();
      }
    }
  }

  private void waitForBroker() {
    String[] hostPort = bootstrap.split(",")[0].split(":");
    while (true) {
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 1000);
        return;
      } catch (IOException e) {
        sleep();
      }
    }
  }

  private static void sleep() {
    try {
      Thread.sleep(RETRY_MILLIS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
