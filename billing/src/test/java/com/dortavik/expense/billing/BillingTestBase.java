/*
 * Gives every integration test a Spring Boot context on a random port, plus helpers for calling
 * it, an outside service and Kafka. The HTTP helpers attach a bearer token that is fetched once
 * per user and cached for the JVM, and they parse answers into Jackson trees. The Kafka helpers
 * publish records with payload headers and scan topics from the beginning. RUN and SEQUENCE
 * together keep generated codes distinct across runs and within one, and await polls a condition
 * for about a minute.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortavik.expense.billing.app.ExpenseBillingSystem;
import com.dortavik.expense.billing.config.PropertySourceConfig;
import com.dortavik.expense.billing.config.SchedulingConfig;
import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The application is loaded together with the OAuth2 resource, property-source and scheduling
 * configuration classes. TestRestTemplate resolves relative paths against the random port.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = {ExpenseBillingSystem.class, OAuth2ResourceConfig.class,
    PropertySourceConfig.class, SchedulingConfig.class},
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class BillingTestBase {

  protected static final String OUTSIDE = "http://127.0.0.1:8090";
  protected static final String ADMIN = "expense-admin";
  protected static final String VIEWER = "expense-viewer";
  // The current time in milliseconds, written in upper-case base 36, labels this run. BookFixtures
  // parses it back to choose a starting slot.
  protected static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
  private static final AtomicInteger SEQUENCE = new AtomicInteger();
  // Holds one access token per username for the whole JVM, shared by every test class.
  private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

  @Autowired
  protected TestRestTemplate rest;

  @Autowired
  protected ObjectMapper objectMapper;

  @Autowired
  protected KafkaTemplate<String, String> kafkaTemplate;

  // Lets JSON bodies be written with single quotes. Every quote becomes a double quote before
  // formatting, so the text cannot contain a literal apostrophe.
  protected static String json(String singleQuoted, Object... args) {
    return String.format(singleQuoted.replace('\'', '"'), args);
  }

  // Yields prefix-RUN-n, with n rising from 1 across all callers. For example, two calls give
  // REF-RUN-1 and then REF-RUN-2, and codes from different runs differ through RUN.
  protected static String newCode(String prefix) {
    return prefix + "-" + RUN + "-" + SEQUENCE.incrementAndGet();
  }

  // computeIfAbsent makes the SSO request only on a user's first call. The token is read from
  // response.access_token; if that field is missing, the empty string is cached in its place.
  protected static String token(String username) {
    return TOKENS.computeIfAbsent(username, user -> {
      MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
      form.add("username", user);
      form.add("password", "expense");
      JsonNode answer = new RestTemplate().postForObject(OUTSIDE + "/sso/token", form, JsonNode.class);
      return answer.path("response").path("access_token").asText();
    });
  }

  protected ResponseEntity<String> exchange(String user, HttpMethod method, String path,
      ExpenseType expense, Object body) {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token(user));
    if (expense != null) {
      headers.set("Expense", expense.name());
    }
    // Forms get no content type so the template can write them as multipart; every other body is
    // sent as JSON.
    if (!(body instanceof MultiValueMap)) {
      headers.setContentType(MediaType.APPLICATION_JSON);
    }
    return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
  }

  // Fails the test, showing status and body, unless the answer is 2xx, then returns the parsed
  // body. Use exchange directly where an error is expected.
  protected JsonNode call(HttpMethod method, String path, ExpenseType expense, Object body) {
    ResponseEntity<String> answer = exchange(ADMIN, method, path, expense, body);
    assertTrue(path + " answered " + answer.getStatusCode() + ": " + answer.getBody(),
        answer.getStatusCode().is2xxSuccessful());
    return read(answer.getBody());
  }

  // Posts a file to the generic imports endpoint. importtype selects the importer, and
  // additional-param is sent only when given.
  protected ResponseEntity<String> upload(String user, String importType, ExpenseType expense,
      String additionalParam, String fileName, String content) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("file", file(fileName, content));
    form.add("importtype", importType);
    if (additionalParam != null) {
      form.add("additional-param", additionalParam);
    }
    return exchange(user, HttpMethod.POST, "/imports", expense, form);
  }

  // ByteArrayResource reports no file name by default, which would leave the multipart part
  // without a filename, so the override supplies one.
  protected static ByteArrayResource file(String fileName, String content) {
    return new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
      @Override
      public String getFilename() {
        return fileName;
      }
    };
  }

  // Blocks on the send future so the broker has acknowledged the record before the test goes on.
  protected void send(String topic, String key, String payloadType, String value) throws Exception {
    ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
    record.headers().add("payload_type", payloadType.getBytes(StandardCharsets.UTF_8));
    kafkaTemplate.send(record).get();
  }

  // Keys the record by the contract code and tags it as a contract update for the given expense
  // type.
  protected void sendContract(String topic, JsonNode contract, ExpenseType expense) throws Exception {
    ProducerRecord<String, String> record =
        new ProducerRecord<>(topic, contract.path("code").asText(), contract.toString());
    record.headers().add("payload_type", "VENDOR_CONTRACT_UPDATE".getBytes(StandardCharsets.UTF_8));
    record.headers().add("expense_type", expense.name().getBytes(StandardCharsets.UTF_8));
    kafkaTemplate.send(record).get();
  }

  // Reads from the outside service with the admin token and returns its response field. Unlike
  // exchange, a non-2xx answer makes RestTemplate throw instead of failing an assertion.
  protected JsonNode outside(String path, ExpenseType expense) {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token(ADMIN));
    if (expense != null) {
      headers.set("expense", expense.name());
    }
    return read(new RestTemplate().exchange(OUTSIDE + path, HttpMethod.GET,
        new HttpEntity<>(headers), String.class).getBody()).path("response");
  }

  // Copies the contract viewed under the given code and gives it a fresh code and reference. It
  // ends days later less one millisecond, so one day from effective date E gives expiry E +
  // 86,399,999.
  protected ObjectNode activateRentContract(String standInCode, ExpenseType expense, int days) {
    ObjectNode contract = (ObjectNode) outside("/contract/view/" + standInCode, expense);
    contract.put("code", newCode(standInCode));
    contract.put("reference", newCode("REF"));
    contract.put("expiryDate", contract.path("effectiveDate").asLong() + days * 86_400_000L - 1);
    call(HttpMethod.POST, "/trigger/contract", null, contract);
    return contract;
  }

  // A null body is parsed as JSON null, so callers chaining path calls get missing nodes instead
  // of a NullPointerException.
  protected JsonNode read(String body) {
    try {
      return objectMapper.readTree(body == null ? "null" : body);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  // Polls up to 120 times with 500 ms sleeps, about a minute, and fails with the description if
  // time runs out. A condition that throws ends the wait at once.
  protected static void await(String what, Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 120; i++) {
      if (Boolean.TRUE.equals(condition.call())) {
        return;
      }
      Thread.sleep(500);
    }
    fail("Timed out waiting for " + what);
  }

  // Collects the records present when called. End offsets are taken first, each partition is
  // rewound, and polling stops once every position reaches its end. Only values containing the
  // text are kept, and records arriving afterwards are not seen.
  protected static List<ConsumerRecord<String, String>> records(String topic, String text) {
    Properties config = new Properties();
    // Only bootstrap servers are configured and partitions are assigned directly, so no consumer
    // group or committed offset is involved.
    config.put("bootstrap.servers", "127.0.0.1:9092");
    List<ConsumerRecord<String, String>> found = new ArrayList<>();
    try (KafkaConsumer<String, String> consumer =
        new KafkaConsumer<>(config, new StringDeserializer(), new StringDeserializer())) {
      List<TopicPartition> partitions = new ArrayList<>();
      consumer.partitionsFor(topic).forEach(p -> partitions.add(new TopicPartition(topic, p.partition())));
      consumer.assign(partitions);
      Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);
      consumer.seekToBeginning(partitions);
      while (partitions.stream().anyMatch(p -> consumer.position(p) < ends.get(p))) {
        for (ConsumerRecord<String, String> record : consumer.poll(500)) {
          if (record.value() != null && record.value().contains(text)) {
            found.add(record);
          }
        }
      }
    }
    return found;
  }

  protected static ConsumerRecord<String, String> awaitRecord(String topic, String text)
      throws Exception {
    List<ConsumerRecord<String, String>> found = new ArrayList<>();
    // Each await round scans the whole topic again, and addAll returns true once anything has
    // matched; the first match is returned.
    await("a record with " + text + " on " + topic, () -> found.addAll(records(topic, text)));
    return found.get(0);
  }

  protected static String header(ConsumerRecord<String, String> record, String name) {
    // Takes the last value of the named header and decodes it as UTF-8.
    return new String(record.headers().lastHeader(name).value(), StandardCharsets.UTF_8);
  }
}
