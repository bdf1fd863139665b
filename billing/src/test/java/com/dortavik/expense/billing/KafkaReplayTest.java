/*
 * Checks that a contract event the billing service fails to handle is parked on the replay topic
 * and later replayed. The test first sends an early expiry for a lease that billing has not
 * created, then reads the parked record and its stored stack trace. Next it creates the lease with
 * a five-day term. It backdates the last replay container log so that a replay may start, and
 * triggers it. It then waits until the replayed expiry cuts the books from five to two and the
 * key's metadata loses its stack trace.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.billing.entity.mongo.ReplayContainerLog;
import com.dortavik.expense.billing.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.expense.billing.repository.mongo.ReplayContainerLogRepository;
import com.dortavik.expense.billing.repository.mongo.ReplayLogKeyMetadataRepository;
import com.dortavik.expense.billing.service.ReplayContainerLogService;
import com.dortavik.expense.payment.enums.ReplayContainerStatus;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class KafkaReplayTest extends BillingTestBase {

  private static final long DAY = 86_400_000L;

  @Value("${vcms.events.topic}")
  private String vcmsTopic;

  @Value("${replay.topic}")
  private String replayTopic;

  @Value("${replay.kick.off.delay.hours}")
  private int kickOffDelayHours;

  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

  @Autowired
  private ReplayContainerLogService replayContainerLogService;

  @Autowired
  private ReplayContainerLogRepository replayContainerLogRepository;

  /**
   * Counts the lease's books by searching its effective-to-expiry window for its contract code and
   * reading totalElements.
   */
  private int books(JsonNode lease) {
    return call(HttpMethod.POST, "/expense-billing/search", ExpenseType.OFFICE_RENT,
        json("{'createdFrom':%d,'createdTo':%d,'contractCodes':['%s']}",
            lease.path("effectiveDate").asLong(), lease.path("expiryDate").asLong(),
            lease.path("code").asText())).path("totalElements").asInt();
  }

  @Test
  public void j29_failedEventIsParkedAndReplayed() throws Exception {
    ObjectNode lease = (ObjectNode) outside("/contract/view/C-OR-000001", ExpenseType.OFFICE_RENT);
    String code = newCode("C-OR-000001");
    lease.put("code", code);
    lease.put("reference", newCode("REF"));
    // Five days less one millisecond, so the term covers exactly five day books; the expired copy
    // below ends after two days in the same way.
    long expiry = lease.path("effectiveDate").asLong() + 5 * DAY - 1;

    // the early expiry of a lease billing has not heard of yet: its handler fails
    ObjectNode expired = lease.deepCopy();
    expired.put("status", "EXPIRED");
    expired.put("expiryDate", lease.path("effectiveDate").asLong() + 2 * DAY - 1);
    sendContract(vcmsTopic, expired, ExpenseType.OFFICE_RENT);

    // The parked record is keyed by the contract code, and its headers carry the topic, payload
    // type and expense type needed to replay it.
    ConsumerRecord<String, String> parked = awaitRecord(replayTopic, code);
    assertEquals(code, parked.key());
    assertEquals(vcmsTopic, header(parked, "original_topic_name"));
    assertEquals("VENDOR_CONTRACT_UPDATE", header(parked, "payload_type"));
    assertEquals("OFFICE_RENT", header(parked, "expense_type"));
    ReplayLogKeyMetadata metadata =
        replayLogKeyMetadataRepository.findFirstByKeyAndGroupKey(code, "VENDOR_CONTRACT_UPDATE");
    assertTrue(metadata.getStackTrace(), metadata.getStackTrace().contains(code));

    lease.put("expiryDate", expiry);
    call(HttpMethod.POST, "/trigger/contract", null, lease);
    assertEquals(5, books(lease));
    ReplayContainerLog last = replayContainerLogService.get();
    last.setStatus(ReplayContainerStatus.COMPLETE);
    // Marks the newest run COMPLETE and moves its start back one hour more than
    // replay.kick.off.delay.hours, so /trigger/replay finds an old, finished run rather than one
    // still inside the delay.
    last.setStartTimestamp(DateTime.now().minusHours(kickOffDelayHours + 1).getMillis());
    replayContainerLogRepository.save(last);

    // A viewer may not start a replay; the admin call after it does.
    assertEquals(HttpStatus.UNAUTHORIZED,
        exchange(VIEWER, HttpMethod.GET, "/trigger/replay", null, null).getStatusCode());
    call(HttpMethod.GET, "/trigger/replay", null, null);
    await("the replayed expiry", () -> books(lease) == 2);
    assertEquals(ReplayContainerStatus.RUNNING, replayContainerLogService.get().getStatus());
    await("the replay to be recorded", () -> replayLogKeyMetadataRepository
        .findFirstByKeyAndGroupKey(code, "VENDOR_CONTRACT_UPDATE").getStackTrace() == null);
    metadata = replayLogKeyMetadataRepository.findFirstByKeyAndGroupKey(code, "VENDOR_CONTRACT_UPDATE");
    // After the replay, the metadata keeps the parked record's timestamp and no longer holds the
    // failure.
    assertEquals(parked.timestamp(), metadata.getTimestampOfMRS().longValue());
    assertFalse(metadata.getSkipRestAll());
    assertNull(metadata.getStackTrace());
  }
}
