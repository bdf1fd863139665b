/*
 * Test helpers for flows driven by change logs. approve sends three approvals. reviseRent edits a
 * contract's monthly rent and publishes it as a contract update event. It then reads the billing
 * event topic from the start until one CHANGE_LOG_CREATED record exists for each book. When this
 * run consumes change logs from a different topic, it copies those records across so the invoicing
 * side sees them.
 */
package com.dortavik.expense.invoicing;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.web.client.RestTemplate;

public abstract class ChangeLogFixtures extends EstimateFixtures {

  @Value("${bootstrap.servers}")
  private String bootstrapServers;

  @Value("${vcms.feign.url}")
  private String vcmsUrl;

  /**
   * The defaults apply only when these properties are not set, while changeLogTopic has no default
   * and must be configured.
   */
  @Value("${vcms.events.topic:vcms.events}")
  private String contractTopic;

  @Value("${expense.invoicing.event.topic:expense-billing-events}")
  private String billingChangeLogTopic;

  @Value("${expense.billing.event.topic}")
  private String changeLogTopic;

  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  protected void approve(String estimateNumber) {
    // Each call sends the estimate number as a JSON array, and three calls are made per estimate.
    for (int i = 0; i < 3; i++) {
      call(HttpMethod.PUT, "/estimate/approve", json("['%s']", estimateNumber));
    }
  }

  protected void reviseRent(ExpenseType expense, List<String> books, int monthlyRent)
      throws Exception {
    // All books are assumed to share one contract, so the code is taken from the first search
    // result.
    String code = books(expense, books).path(0).path("contractCode").asText();
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token(ADMIN));
    headers.set("expense", expense.name());
    ObjectNode contract = (ObjectNode) read(new RestTemplate().exchange(vcmsUrl
        + "/contract/view/" + code, HttpMethod.GET, new HttpEntity<>(headers), String.class)
        .getBody()).path("response");
    ((ObjectNode) contract.path("vendorMonthlyRentals").path(0)).put("monthlyRent", monthlyRent);
    ProducerRecord<String, String> revision =
        new ProducerRecord<>(contractTopic, code, contract.toString());
    // The headers tell the consumer what kind of event this is and which expense type it belongs
    // to.
    revision.headers().add("payload_type", bytes("VENDOR_CONTRACT_UPDATE"));
    revision.headers().add("expense_type", bytes(expense.name()));
    // get blocks until the broker acknowledges the record, so the wait below never starts ahead of
    // the event.
    kafkaTemplate.send(revision).get();
    List<ConsumerRecord<String, String>> changeLogs = new ArrayList<>();
    await("billing's change logs of " + books, () -> {
      // records re-reads the whole topic on every attempt, so the list is cleared first; otherwise
      // matches from earlier attempts would be counted again.
      changeLogs.clear();
      for (ConsumerRecord<String, String> record : records(billingChangeLogTopic)) {
        if (books.contains(record.key())
            && "CHANGE_LOG_CREATED".equals(header(record, "payload_type"))) {
          changeLogs.add(record);
        }
      }
      // The count must equal the number of books exactly, so any extra matching record for these
      // keys keeps the condition false.
      return changeLogs.size() == books.size();
    });
    if (!billingChangeLogTopic.equals(changeLogTopic)) {
      // this run consumes a topic of its own: hand it billing's records as billing sent them
      for (ConsumerRecord<String, String> changeLog : changeLogs) {
        // The original headers are copied along with the key and value, and the partition is left
        // null so that Kafka picks it.
        kafkaTemplate.send(new ProducerRecord<>(changeLogTopic, null, changeLog.key(),
            changeLog.value(), changeLog.headers())).get();
      }
    }
  }

  private JsonNode books(ExpenseType expense, List<String> books) {
    // The search covers creation times from 0 up to now and returns at most 100 books, which is
    // enough as long as the list of books stays within that size.
    return billing(HttpMethod.POST, "/expense-billing/search?page=1&size=100", expense,
        json("{'createdFrom':0,'createdTo':%d,'expenseBookCodes':%s}", System.currentTimeMillis(),
            list(books))).path("content");
  }

  /**
   * Returns every record in the topic up to the end offsets that were read at the start, using a
   * fresh consumer with no group id.
   */
  private List<ConsumerRecord<String, String>> records(String topic) {
    Properties config = new Properties();
    config.put("bootstrap.servers", bootstrapServers);
    List<ConsumerRecord<String, String>> found = new ArrayList<>();
    try (KafkaConsumer<String, String> consumer =
        new KafkaConsumer<>(config, new StringDeserializer(), new StringDeserializer())) {
      List<TopicPartition> partitions = new ArrayList<>();
      consumer.partitionsFor(topic)
          .forEach(partition -> partitions.add(new TopicPartition(topic, partition.partition())));
      // The partitions are assigned by hand rather than subscribed, so no consumer group and no
      // offset commits are involved.
      consumer.assign(partitions);
      // The end offsets are captured before seeking, so the loop stops once each partition reaches
      // its snapshot; a poll may still return records written after that point.
      Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);
      consumer.seekToBeginning(partitions);
      while (partitions.stream().anyMatch(p -> consumer.position(p) < ends.get(p))) {
        consumer.poll(500).forEach(found::add);
      }
    }
    return found;
  }

  private static String header(ConsumerRecord<String, String> record, String name) {
    Header header = record.headers().lastHeader(name);
    // When a name appears more than once, the last header wins; if the header is absent, the
    // result is null.
    return header == null ? null : new String(header.value(), StandardCharsets.UTF_8);
  }
}
