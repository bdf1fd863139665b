/*
 * Checks that a change-log event the consumer cannot apply yet is kept and later applied by
 * replay. A CHANGE_LOG_CREATED record for a rent book with no estimate is sent to the billing
 * topic, and the test waits until replay metadata is stored under the book code and the payload
 * type. Only then is the estimate created and the replay container started by hand. The replayed
 * change log must appear as one suggested DEBIT note of -100.00, and its metadata must hold no
 * stack trace and a replay timestamp no earlier than its creation time.
 */
package com.dortavik.expense.invoicing;

import static com.dortavik.expense.invoicing.EstimateCreationTest.assertAmount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.invoicing.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.expense.invoicing.event.consumer.ReplayConsumerTask;
import com.dortavik.expense.invoicing.repository.mongo.ReplayContainerLogRepository;
import com.dortavik.expense.invoicing.repository.mongo.ReplayLogKeyMetadataRepository;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.kafka.core.KafkaTemplate;

public class KafkaReplayTest extends EstimateFixtures {

  private static final ExpenseType RENT = ExpenseType.MAINTENANCE_RENT;
  private static final String CHANGE_LOG_CREATED = "CHANGE_LOG_CREATED";

  @Value("${expense.billing.event.topic}")
  private String changeLogTopic;

  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

  @Autowired
  private ReplayContainerLogRepository replayContainerLogRepository;

  @Autowired
  private ReplayConsumerTask replayConsumerTask;

  @Test
  public void changeLogOfABookNotYetEstimatedIsReplayedOnceItIs() throws Exception {
    List<String> books = rentBooks("C-MR-000002", RENT, RENT, 1);
    String book = books.get(0);
    // The record key is the book code, the same key the replay metadata is looked up by; the
    // current time as changeLogId keeps reruns from reusing an id.
    ProducerRecord<String, String> changeLog = new ProducerRecord<>(changeLogTopic, book,
        json("{'changeLogId':%d,'bookCode':'%s','expenseType':'%s','changeAmount':-100.00,"
            + "'isAutoApproved':false}", System.currentTimeMillis(), book, RENT));
    // The payload_type header value becomes the group key under which the failed record is stored.
    changeLog.headers().add("payload_type", CHANGE_LOG_CREATED.getBytes(StandardCharsets.UTF_8));
    // get() blocks until the broker acknowledges, so the wait below starts only after the record
    // is on the topic.
    kafkaTemplate.send(changeLog).get();
    await("the failed record kept for replay", () ->
        replayLogKeyMetadataRepository.findByKeyAndGroupKey(book, CHANGE_LOG_CREATED) != null);

    // The estimate exists only after the failure is recorded, so the first consumption fails and
    // only the replay can produce the note.
    String number = createEstimate(RENT, books).path("estimateNumber").asText();
    // The container log is cleared before the replay container is started.
    replayContainerLogRepository.deleteAll();
    replayConsumerTask.startReplayContainer();

    await("the replayed change log", () -> call(HttpMethod.GET, "/note/suggested/" + number, RENT,
        null).path("response").size() == 1);
    JsonNode suggested = call(HttpMethod.GET, "/note/suggested/" + number, RENT, null)
        .path("response").path(0);
    assertAmount("-100.00", suggested.path("differenceAmount"));
    assertEquals("DEBIT", suggested.path("noteType").asText());
    ReplayLogKeyMetadata replayed =
        replayLogKeyMetadataRepository.findByKeyAndGroupKey(book, CHANGE_LOG_CREATED);
    assertNull(replayed.getStackTrace());
    assertTrue(replayed.getTimestampOfMRS() >= replayed.getCreated());
  }
}
