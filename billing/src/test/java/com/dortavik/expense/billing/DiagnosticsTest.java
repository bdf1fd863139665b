package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.billing.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.expense.billing.repository.mongo.ReplayLogKeyMetadataRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class DiagnosticsTest extends BillingTestBase {

  @Autowired
  private HazelcastInstance hazelcastInstance;

  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

  @Value("${vcms.events.topic}")
  private String vcmsEventsTopic;

  @Test
  public void j31_testLockHoldsTheLockAndTestMongoReadReadsReplayMetadata() throws Exception {
    String key = newCode("LOCK").replace('-', '_');
    // The lock is held only while the request runs, so it is sent on another thread and the test
    // waits for the lock to show as taken.
    CompletableFuture<ResponseEntity<String>> locking = CompletableFuture.supplyAsync(() ->
        exchange(ADMIN, HttpMethod.GET, "/trigger/test-lock?key=" + key, null, null));
    await("the lock to be taken",
        () -> hazelcastInstance.getLock("CONSIGNMENT_DETAIL/" + key).isLocked());
    assertEquals(HttpStatus.OK, locking.get().getStatusCode());
    // By the time the response arrives, the lock has been released.
    assertFalse(hazelcastInstance.getLock("CONSIGNMENT_DETAIL/" + key).isLocked());

    String recordKey = newCode("VENDOR");
    // A payload that cannot be read as a vendor makes the consumer fail, and the failure is stored
    // as replay metadata whose stack trace quotes that payload.
    send(vcmsEventsTopic, recordKey, "VENDOR_ACTIVE", "not a vendor");
    await("the failure to be recorded", () ->
        replayLogKeyMetadataRepository.findFirstByKeyAndGroupKey(recordKey, "VENDOR_ACTIVE") != null);
    ReplayLogKeyMetadata metadata =
        replayLogKeyMetadataRepository.findFirstByKeyAndGroupKey(recordKey, "VENDOR_ACTIVE");
    JsonNode read = call(HttpMethod.GET, "/trigger/test-mongo-read?id=" + metadata.getId(), null, null);
    assertEquals(recordKey, read.path("key").asText());
    assertEquals("VENDOR_ACTIVE", read.path("groupKey").asText());
    assertTrue(read.path("stackTrace").asText().contains("not a vendor"));

    // A viewer may not read replay metadata.
    assertEquals(HttpStatus.UNAUTHORIZED, exchange(VIEWER, HttpMethod.GET,
        "/trigger/test-mongo-read?id=" + metadata.getId(), null, null).getStatusCode());
  }
}
