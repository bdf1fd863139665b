/*
 * Drives an estimate through its approval chain against the running invoicing service and checks
 * the side effects of each stage. The first test approves twice to reach vendor approval and finds
 * the vendor mail in the outbox. It then approves once more and checks that the books are billed
 * and that a payment event, keyed by the estimate number, reaches the payment topic, which
 * paymentRecord reads. The second test creates the estimate as MAKER, shows that VIEWER cannot
 * approve it, then rejects it and checks that the books return to billing and the maker is mailed
 * the reason.
 */
package com.dortavik.expense.invoicing;

import static com.dortavik.expense.invoicing.EstimateCreationTest.assertAmount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class EstimateApprovalTest extends EstimateFixtures {

  private static final ExpenseType RENT = ExpenseType.MAINTENANCE_RENT;
  private static final String MAKER = "ops.maker@dortavik.example";

  @Value("${bootstrap.servers}")
  private String bootstrapServers;

  @Value("${estimate.payment.event.topic}")
  private String paymentTopic;

  @Test
  public void approvedEstimateIsMailedToTheVendorBilledAndPublishedToPayment() throws Exception {
    // Two one-day books of the 40000-a-month rent give 2 × 1290.32 = 2580.64 before tax. Adding 9%
    // CGST and 9% SGST of 232.26 each gives the 3045.16 total that the event is checked against.
    List<String> books = rentBooks("C-MR-000002", RENT, RENT, 2);
    String number = createEstimate(RENT, books).path("estimateNumber").asText();
    String approve = json("['%s']", number);

    // operations, then finance (the vendor's expense owner approval is off)
    call(HttpMethod.PUT, "/estimate/approve", approve);
    // Each PUT moves the estimate forward one stage, so the status check below holds only after
    // exactly two calls.
    call(HttpMethod.PUT, "/estimate/approve", approve);
    assertEquals("PENDING_VENDOR_APPROVAL", estimate(RENT, number).path("status").asText());
    JsonNode mail = mail("the mail to the vendor", message ->
        message.path("subject").asText().contains(number));
    assertEquals("[\"blr@kiranestates.example\"]", mail.path("to").toString());
    assertEquals(Arrays.asList(number + ".csv", number + ".pdf"),
        mail.path("attachments").findValuesAsText("name"));

    // on the vendor's behalf; hard-copy matching and final finance approval are off
    call(HttpMethod.PUT, "/estimate/approve", approve);
    assertEquals("APPROVED", estimate(RENT, number).path("status").asText());
    assertEquals(Arrays.asList("BILLED", "BILLED"), bookStatuses(RENT, books));
    ConsumerRecord<String, String> published = paymentRecord(number);
    assertEquals("ESTIMATE_APPROVED", new String(
        published.headers().lastHeader("payload_type").value(), StandardCharsets.UTF_8));
    JsonNode event = read(published.value());
    assertEquals("INVOICE", event.path("estimateType").asText());
    assertEquals("V-A00001:V-A00001-S-0002", event.path("vendorAddressCode").asText());
    assertAmount("3045.16", event.path("totalAmount"));
  }

  @Test
  public void rejectedEstimateIsMailedToItsMakerAndItsBooksAreBillableAgain() throws Exception {
    List<String> books = rentBooks("C-MR-000002", RENT, RENT, 1);
    ResponseEntity<String> created = createEstimates(MAKER, RENT, books);
    String number =
        read(created.getBody()).path("response").path(0).path("estimateNumber").asText();

    ResponseEntity<String> refused =
        exchange(VIEWER, HttpMethod.PUT, "/estimate/approve", json("['%s']", number));
    // VIEWER is refused with 401, and the next line shows that the refusal left the estimate at
    // its first stage.
    assertEquals(401, refused.getStatusCodeValue());
    assertEquals("PENDING_OPS_APPROVAL", estimate(RENT, number).path("status").asText());

    call(HttpMethod.PUT, "/estimate/reject/" + number, "Rent of these days was paid in advance");

    assertEquals("REJECTED", estimate(RENT, number).path("status").asText());
    assertEquals(Collections.singletonList("READY_FOR_BILLING"), bookStatuses(RENT, books));
    JsonNode mail = mail("the rejection mail", message ->
        message.path("subject").asText().contains(number));
    // The rejection mail goes to the user who created the estimate, which here is MAKER rather
    // than ADMIN.
    assertEquals("[\"" + MAKER + "\"]", mail.path("to").toString());
    assertTrue(mail.path("body").asText().contains("Rent of these days was paid in advance"));
  }

  /**
   * Returns the first payment-topic record whose key equals the estimate number, and fails the
   * test if none arrives within a minute.
   */
  private ConsumerRecord<String, String> paymentRecord(String estimateNumber) {
    Properties properties = new Properties();
    properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    // A new group id on each call has no committed offsets, so with the earliest reset the
    // consumer reads the topic from its start and also finds events published before it
    // subscribed.
    properties.put(ConsumerConfig.GROUP_ID_CONFIG, newCode("payment-topic-reader"));
    properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    try (KafkaConsumer<String, String> consumer =
        new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
      consumer.subscribe(Collections.singletonList(paymentTopic));
      long until = System.currentTimeMillis() + 60_000;
      while (System.currentTimeMillis() < until) {
        // Each poll waits up to one second, records keyed by other estimates are skipped, and the
        // deadline is checked only between polls.
        for (ConsumerRecord<String, String> record : consumer.poll(1000)) {
          if (estimateNumber.equals(record.key())) {
            return record;
          }
        }
      }
    }
    // Reached only when the deadline passes with no match; asserting that null is not null always
    // fails, with a message that names the estimate and the topic.
    assertNotNull("no record of " + estimateNumber + " on " + paymentTopic, null);
    return null;
  }
}
