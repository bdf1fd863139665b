// Stands in for the Kafka cluster of the services: an embedded ZooKeeper and one Kafka 1.0.2
// broker in one JVM, on loopback, topics created on first use.
package com.dortavik.stubs.servers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Properties;
import kafka.server.KafkaServerStartable;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaStandIn {

  private static final Logger log = LoggerFactory.getLogger(KafkaStandIn.class);

  /** Args: zookeeper-port kafka-port data-folder. */
  public static void main(String[] args) throws Exception {
    int zkPort = Integer.parseInt(args[0]);
    int kafkaPort = Integer.parseInt(args[1]);
    File data = new File(args[2]);

    File zkData = new File(data, "zookeeper");
    ZooKeeperServer zookeeper = new ZooKeeperServer(zkData, zkData, 2000);
    ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zkPort), 100);
    zkFactory.startup(zookeeper);

    Properties props = new Properties();
    props.setProperty("broker.id", "0");
    props.setProperty("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
    props.setProperty("advertised.listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
    props.setProperty("zookeeper.connect", "127.0.0.1:" + zkPort);
    props.setProperty("log.dirs", new File(data, "kafka").getAbsolutePath());
    props.setProperty("auto.create.topics.enable", "true");
    // Kafka's default of three replicas for its internal topics cannot be met by a single broker,
    // so offsets and transaction state use one replica here.
    props.setProperty("offsets.topic.replication.factor", "1");
    props.setProperty("transaction.state.log.replication.factor", "1");
    props.setProperty("transaction.state.log.min.isr", "1");
    // Skips Kafka's default three-second wait before a new consumer group's first rebalance.
    props.setProperty("group.initial.rebalance.delay.ms", "0");
    KafkaServerStartable kafka = KafkaServerStartable.fromProps(props);

    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      kafka.shutdown();
      kafka.awaitShutdown();
      zkFactory.shutdown();
      zookeeper.shutdown();
    }));
    kafka.startup();
    log.info("Kafka stand-in on 127.0.0.1:{}, ZooKeeper on 127.0.0.1:{}, data in {}", kafkaPort, zkPort, data);
    kafka.awaitShutdown();
  }
}
