/*
 * End-to-end tests of payment batches through the running application's HTTP API: listing and
 * summaries, moving, editing, initiating, marking paid and action logs. Each test makes a new 1000
 * invoice with createPayable and schedules it with schedule. The batch then carries 900, since 100
 * of TDS is already cleared at creation. Status changes are forced by calling
 * ExpensePaymentScheduler.changeStatus directly.
 */
package com.dortavik.expense.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.payment.repository.mysql.PayableEntityRepository;
import com.dortavik.expense.payment.schedule.ExpensePaymentScheduler;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class BatchesTest extends PaymentTestBase {

  /**
   * Injected so tests can run the batch status change on demand.
   */
  @Autowired
  private ExpensePaymentScheduler scheduler;

  @Autowired
  private PayableEntityRepository payableEntityRepository;

  /**
   * The list is filtered by this batch's identifier and SCHEDULED status, so exactly one row is
   * expected. The summary's SCHEDULED count, its TOTAL amount and the detail page's payableAmount
   * all show the 900 left after TDS.
   */
  @Test
  public void j04_browseBatches() {
    String invoice = createPayable("INVOICE", null, 1000);
    String batchId = schedule(invoice, paymentDay(false));
    JsonNode listed = call(HttpMethod.POST, "/payment/api/batch/list?page=1&size=5",
        json("{'batchIdentifiers':['%s'],'status':['SCHEDULED']}", batchId));
    assertEquals(1, listed.path("totalElements").asInt());
    assertEquals("Kiran Estates Private Limited", listed.path("content").path(0).path("vendorName").asText());
    JsonNode summary = call(HttpMethod.POST, "/payment/api/batch-summary", json("{'batchIdentifiers':['%s']}", batchId));
    assertEquals(1, summary.path("SCHEDULED").path("count").asInt());
    assertEquals(900, summary.path("TOTAL").path("amount").asInt());
    assertEquals("V-A00001-P-01", batch(batchId).path("vendorAccount").asText());
    JsonNode entities = call(HttpMethod.GET, "/payment/api/batch/" + batchId + "/detail?page=1&size=5", null);
    assertEquals(invoice, entities.path("content").path(0).path("identifier").asText());
    assertEquals(900, entities.path("content").path(0).path("payableAmount").asInt());
  }

  /**
   * The mapping lookup for amount 900 is expected to return no candidates. Posting the invoice to
   * the mapping endpoint then moves it into a different batch. The source batch is left empty, so
   * listing it by identifier finds zero.
   */
  @Test
  public void j05_movePayablesBetweenBatches() {
    String invoice = createPayable("INVOICE", null, 1000);
    String source = schedule(invoice, paymentDay(false));
    assertEquals(0, call(HttpMethod.GET, "/payment/api/batch/" + source + "/mapping?amount=900", null)
        .path("response").size());
    call(HttpMethod.POST, "/payment/api/batch/" + source + "/mapping", json("{'entityIdentifiers':['%s']}", invoice));
    String destination = call(HttpMethod.POST, "/payment/api/batch/list",
        json("{'payableEntityIdentifiers':['%s']}", invoice)).path("content").path(0).path("identifier").asText();
    assertNotEquals(source, destination);
    assertEquals(900, batch(destination).path("amount").asInt());
    assertEquals(0, call(HttpMethod.POST, "/payment/api/batch/list", json("{'batchIdentifiers':['%s']}", source))
        .path("totalElements").asInt());
  }

  /**
   * Makes one valid edit, then checks two refusals. An empty identifier list gives 400, and 501
   * identifiers (0 through 500 inclusive) exceed the 500 limit named in the error body.
   */
  @Test
  public void j06_editBatchesAndRefusals() {
    String batchId = schedule(createPayable("INVOICE", null, 1000), paymentDay(false));
    call(HttpMethod.PUT, "/payment/api/batch/edit", json("{'batchIdentifiers':['%s'],'paymentMethod':'RTGS',"
        + "'dortavikAccount':'DTV-TEST-02'}", batchId));
    assertEquals("RTGS", batch(batchId).path("paymentMethod").asText());
    assertEquals("DTV-TEST-02", batch(batchId).path("dortavikAccount").asText());

    assertEquals(HttpStatus.BAD_REQUEST, exchange(HttpMethod.PUT, "/payment/api/batch/edit",
        "{\"batchIdentifiers\":[],\"paymentMethod\":\"RTGS\",\"dortavikAccount\":\"DTV-TEST-02\"}").getStatusCode());
    // Each element already carries its own quotes, so List.toString gives a valid JSON array such
    // as ["B-0", "B-1", ...] when passed to json.
    List<String> tooMany = new ArrayList<>();
    for (int i = 0; i <= 500; i++) {
      tooMany.add("\"B-" + i + "\"");
    }
    String refused = exchange(HttpMethod.PUT, "/payment/api/batch/edit", json("{'batchIdentifiers':%s,"
        + "'paymentMethod':'RTGS','dortavikAccount':'DTV-TEST-02'}", tooMany)).getBody();
    assertTrue(refused, refused.contains("cannot edit more than 500 batches at a time."));
  }

  /**
   * Passes if ACCOUNT appears as a quoted string anywhere in the account list's JSON.
   */
  @Test
  public void j07_dortavikBankAccounts() {
    JsonNode accounts = call(HttpMethod.GET, "/payment/api/dortavik/account", null).path("response");
    assertTrue(accounts.toString(), accounts.toString().contains("\"" + ACCOUNT + "\""));
  }

  /**
   * One batch has a payment day in the past and one in the future. After changeStatus only the
   * past one should be READY_FOR_PAYMENT.
   */
  @Test
  public void j15_dueBatchesBecomeReadyForPayment() {
    String past = schedule(createPayable("INVOICE", null, 1000), paymentDay(true));
    String future = schedule(createPayable("INVOICE", null, 1000), paymentDay(false));
    scheduler.changeStatus();
    assertEquals("READY_FOR_PAYMENT", batch(past).path("paymentStatus").asText());
    assertEquals("SCHEDULED", batch(future).path("paymentStatus").asText());
  }

  /**
   * Covers two flows. The single initiate moves a SCHEDULED batch straight to PAYMENT_INITIATED.
   * In the bulk flow, POST returns a preview message and PUT does the initiation and returns the
   * initiated identifiers. The bulk batch is first made READY_FOR_PAYMENT by a past payment day
   * and changeStatus.
   */
  @Test
  public void j08_initiatePaymentSingleAndBulk() {
    String single = schedule(createPayable("INVOICE", null, 1000), paymentDay(false));
    call(HttpMethod.PUT, "/payment/api/batch/initiate/payment/" + single + "?payment-number=N1&payment-date=1", null);
    assertEquals("PAYMENT_INITIATED", batch(single).path("paymentStatus").asText());

    String ready = schedule(createPayable("INVOICE", null, 1000), paymentDay(true));
    scheduler.changeStatus();
    String filter = json("{'batchIdentifiers':['%s']}", ready);
    assertTrue(call(HttpMethod.POST, "/payment/api/batch/initiate/payment", filter).path("response").asText()
        .startsWith(" 1 Ready For Payment Entities will be Initiated"));
    assertEquals(ready, call(HttpMethod.PUT, "/payment/api/batch/initiate/payment", filter)
        .path("response").path(0).asText());
    assertEquals("PAYMENT_INITIATED", batch(ready).path("paymentStatus").asText());
  }

  /**
   * After initiation the batch is set to PAID, and mark-paid then sets the invoice to
   * DueStatus.PAID. A second mark-paid is expected to leave clearedAmount at 1000 (100 TDS plus
   * 900 paid), not clear the amount twice.
   */
  @Test
  public void j09_recordPaymentOutcomeAndMarkPaid() {
    String invoice = createPayable("INVOICE", null, 1000);
    String batchId = schedule(invoice, paymentDay(false));
    call(HttpMethod.PUT, "/payment/api/batch/initiate/payment/" + batchId + "?payment-number=N1&payment-date=1", null);
    call(HttpMethod.PUT, "/payment/api/batch/" + batchId + "/change/status", "{\"paymentStatus\":\"PAID\",\"paymentDate\":5}");
    assertEquals("PAID", batch(batchId).path("paymentStatus").asText());
    call(HttpMethod.PUT, "/payment/api/mark-paid/" + batchId, null);
    assertEquals(DueStatus.PAID, payableEntityRepository.findByEntityIdentifier(invoice).getDueStatus());
    call(HttpMethod.PUT, "/payment/api/mark-paid/" + batchId, null);
    assertEquals(1000, call(HttpMethod.GET, "/payment/api/clearing/" + invoice, null)
        .path("response").path("clearedAmount").asInt());
  }

  /**
   * The reason sent with PAYMENT_FAILED comes back as the ledger entry's remarks. The payable's
   * log may fill in after the calls return, so the test polls until it holds two entries: the 900
   * scheduled and the 100 TDS adjustment.
   */
  @Test
  public void j10_batchLedgerAndPayableActionLog() throws Exception {
    String invoice = createPayable("INVOICE", null, 1000);
    String batchId = schedule(invoice, paymentDay(false));
    call(HttpMethod.PUT, "/payment/api/batch/initiate/payment/" + batchId + "?payment-number=N1&payment-date=1", null);
    call(HttpMethod.PUT, "/payment/api/batch/" + batchId + "/change/status",
        "{\"paymentStatus\":\"PAYMENT_FAILED\",\"failureReason\":\"account closed\"}");
    JsonNode ledger = call(HttpMethod.GET, "/payment/api/batch/action-logs?entity-code=" + batchId, null)
        .path("response").path(0);
    assertEquals("PAYMENT_FAILED", ledger.path("toStateCode").asText());
    assertEquals("account closed", ledger.path("remarks").asText());

    String path = "/payment/api/payable/action-logs?entity-code=" + invoice;
    await("the payable's action log", () -> call(HttpMethod.GET, path, null).path("response").size() == 2);
    JsonNode logs = call(HttpMethod.GET, path, null).path("response");
    assertTrue(logs.path(0).path("description").asText().startsWith("Scheduled Rs.900"));
    assertTrue(logs.path(1).path("description").asText().startsWith("Adjusted Rs.100"));
  }
}
