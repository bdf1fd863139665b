/*
 * End-to-end tests of payable entities: creation from the test route and from an approved-estimate
 * Kafka event, listing, the clearing ledger, suggest toggling, open amounts, due-status updates
 * and audit logs. The audit logs are read from an outside service. Amounts follow a site TDS of 10
 * %, so a 1000 invoice carries 100 cleared and 900 unscheduled. Results that arrive later are
 * polled with await, and the due-status job is run directly through ExpensePaymentScheduler.
 */
package com.dortavik.expense.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.payment.entity.mysql.PayableEntity;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.payment.enums.PayableEntityType;
import com.dortavik.expense.payment.repository.mysql.PayableEntityRepository;
import com.dortavik.expense.payment.schedule.ExpensePaymentScheduler;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.kafka.core.KafkaTemplate;

public class PayablesTest extends PaymentTestBase {

  @Autowired
  private PayableEntityRepository payableEntityRepository;

  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  @Autowired
  private ExpensePaymentScheduler scheduler;

  /**
   * The test sends approved estimates to this topic and expects the application to create payables
   * from them.
   */
  @Value("${estimate.payment.event.topic}")
  private String estimateTopic;

  /**
   * Lists DUE payables for one id, including scheduled ones. extraFilter is placed just before the
   * closing brace, so it must start with a comma, as in ",'isSuggested':true".
   */
  private JsonNode listed(String id, String extraFilter) {
    return call(HttpMethod.POST, "/payment/api/payable-entity/list?page=1&size=5", json(
        "{'entityIds':['%s'],'dueStatus':'DUE','excludeScheduled':false" + extraFilter + "}", id));
  }

  @Test
  public void j14_createPayableFromTestRouteAndApprovedEstimateEvent() throws Exception {
    String invoice = createPayable("INVOICE", null, 1000);
    PayableEntity created = payableEntityRepository.findByEntityIdentifier(invoice);
    assertEquals(PayableEntityType.INVOICE, created.getEntityType());
    assertEquals("V-A00001-S-0001", created.getVendorSiteCode());
    assertEquals(0, new BigDecimal("100").compareTo(created.getClearedAmount())); // 10 % TDS of the site
    assertEquals(0, new BigDecimal("900").compareTo(created.getUnscheduledAmount()));

    String note = newId("CN");
    // Sent to partition 0 with the note id as key. The payload_type header marks it as an approved
    // estimate. The 400 credit note is expected to arrive with 360 unscheduled after the same 10 %
    // TDS.
    ProducerRecord<String, String> record = new ProducerRecord<>(estimateTopic, 0, note,
        estimate(note, "NOTE", "CREDIT", 400, 1000L));
    record.headers().add(new RecordHeader("payload_type", "ESTIMATE_APPROVED".getBytes()));
    kafkaTemplate.send(record);
    // The consumer creates the payable after send returns, so the test polls until the repository
    // finds it.
    await("the credit note from Kafka", () -> payableEntityRepository.findByEntityIdentifier(note) != null);
    PayableEntity fromEvent = payableEntityRepository.findByEntityIdentifier(note);
    assertEquals(PayableEntityType.CREDIT_NOTE, fromEvent.getEntityType());
    assertEquals(0, new BigDecimal("360").compareTo(fromEvent.getUnscheduledAmount()));
  }

  /**
   * A new DUE invoice shows 900 unscheduled. Its clearing ledger holds one TDS entry whose debit
   * equals the 100 cleared.
   */
  @Test
  public void j01_browsePayablesAndClearingLedger() {
    String invoice = createPayable("INVOICE", null, 1000);
    JsonNode page = listed(invoice, "");
    assertEquals(1, page.path("totalElements").asInt());
    JsonNode row = page.path("content").path(0);
    assertEquals("Kiran Estates Private Limited", row.path("vendorName").asText());
    assertEquals(900, row.path("unscheduledAmount").asInt());

    JsonNode ledger = call(HttpMethod.GET, "/payment/api/clearing/" + invoice, null).path("response");
    assertEquals(100, ledger.path("clearedAmount").asInt());
    assertEquals("TDS", ledger.path("clearingEntries").path(0).path("payableEntityComponentType").asText());
    assertEquals(100, ledger.path("clearingEntries").path(0).path("debitAmount").asInt());
  }

  /**
   * Suggest toggles: the first call flags the invoice and the same call again clears the flag. The
   * isSuggested filter therefore finds one, then zero.
   */
  @Test
  public void j02_suggestAndUnsuggest() {
    String invoice = createPayable("INVOICE", null, 1000);
    call(HttpMethod.POST, "/payment/api/suggest", json("['%s']", invoice));
    assertEquals(1, listed(invoice, ",'isSuggested':true").path("totalElements").asInt());
    call(HttpMethod.POST, "/payment/api/suggest", json("['%s']", invoice));
    assertEquals(0, listed(invoice, ",'isSuggested':true").path("totalElements").asInt());
  }

  /**
   * A 500 advance collection is knocked off for 200 against the invoice. The advance's open amount
   * drops to 300, while the invoice's stays at 900.
   */
  @Test
  public void j11_openAmountsForInvoicing() {
    String advance = createPayable("ADVANCE_COLLECTION", null, 500);
    String invoice = createPayable("INVOICE", null, 1000);
    call(HttpMethod.POST, "/payment/api/schedule/one", json("{'entityIdentifier':'%s','vendorCode':'%s',"
        + "'knockOffEntityDTOS':[{'payableEntityType':'ADVANCE_COLLECTION','identifier':'%s','isChecked':true,"
        + "'knockOffAmount':200}]}", invoice, VENDOR, advance));
    JsonNode open = call(HttpMethod.POST, "/estimate/open-amount", json("['%s','%s']", advance, invoice))
        .path("response");
    assertEquals(300, open.path(advance).asInt());
    assertEquals(900, open.path(invoice).asInt());
  }

  /**
   * Created with tomorrow's due date, so it starts NOT_DUE. Moving the due date two days back and
   * running changeDueStatus must turn it DUE.
   */
  @Test
  public void j16_dueStatusUpdate() {
    String id = newId("IN");
    long tomorrow = DateTime.now().plusDays(1).getMillis();
    call(HttpMethod.POST, "/test/payable-create", estimate(id, "INVOICE", null, 1000, tomorrow));
    PayableEntity payable = payableEntityRepository.findByEntityIdentifier(id);
    assertEquals(DueStatus.NOT_DUE, payable.getDueStatus());
    payable.setDueDate(DateTime.now().minusDays(2).getMillis()); // the due date passes
    payableEntityRepository.save(payable);
    scheduler.changeDueStatus();
    assertEquals(DueStatus.DUE, payableEntityRepository.findByEntityIdentifier(id).getDueStatus());
  }

  /**
   * Two audit entries are expected for the invoice: the TDS reference made with the payable, and
   * the SUGGEST action. The TDS entry carries a new value starting with 100.
   */
  @Test
  public void j19_actionLogsPublishedOnPayableChanges() throws Exception {
    String invoice = createPayable("INVOICE", null, 1000);
    call(HttpMethod.POST, "/payment/api/suggest", json("['%s']", invoice));
    String filter = json("{'appId':'EXPENSE_PAYMENT','assetId':'%s'}", invoice);
    await("TDS and suggest action logs", () -> auditLogs(filter).size() == 2);
    JsonNode logs = auditLogs(filter);
    String published = logs.toString();
    assertTrue(published, published.contains("{\"fieldName\":\"ACTION_TYPE\",\"oldValue\":null,\"newValue\":\"SUGGEST\"}"));
    assertTrue(published, published.contains("{\"fieldName\":\"REFERENCE\",\"oldValue\":null,\"newValue\":\"TDS\"}"));
    assertTrue(published, published.contains("\"newValue\":\"100"));
  }

  /**
   * Posts to the outside audit service directly, without the bearer token used for calls to the
   * application.
   */
  private JsonNode auditLogs(String filter) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    return read(rest.postForObject(OUTSIDE + "/audit/v2/retrieve?page=0&size=10",
        new HttpEntity<>(filter, headers), String.class)).path("response").path("auditData");
  }
}
