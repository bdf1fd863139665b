/*
 * End-to-end test of scheduling. It covers bulk scheduling with a debit-note knock-off, then
 * single scheduling with a dispute and a split payment, checked through the clearing ledger and
 * the schedule preview.
 */
package com.dortavik.expense.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class SchedulingTest extends PaymentTestBase {

  @Test
  public void j03_scheduleBulkAndSingleWithKnockOffAndDispute() {
    // bulk: the debit note is knocked off, the rest is scheduled into a batch
    String invoice = createPayable("INVOICE", null, 1000);
    String debitNote = createPayable("NOTE", "DEBIT", 100);
    // excludeScheduled keeps an already scheduled invoice out. The debit note is brought in
    // through knockOffVendorCodes, not through this filter.
    String filter = json("{'entityIds':['%s'],'dueStatus':'DUE','excludeScheduled':true}", invoice);
    JsonNode preview = call(HttpMethod.POST, "/payment/api/schedule/bulk/show", filter).path("response");
    assertEquals(1, preview.path("entityCount").asInt());
    assertTrue(preview.path("knockedOfAmount").asInt() >= 90); // this run's note, after its 10 % TDS
    call(HttpMethod.POST, "/payment/api/schedule/bulk", json("{'requestDTO':%s,'knockOffVendorCodes':['%s'],"
        + "'paymentDate':%d}", filter, VENDOR, paymentDay(false)));
    JsonNode noteLedger = call(HttpMethod.GET, "/payment/api/clearing/" + debitNote, null).path("response");
    assertEquals(100, noteLedger.path("clearedAmount").asInt());
    JsonNode invoiceLedger = call(HttpMethod.GET, "/payment/api/clearing/" + invoice, null).path("response");
    assertEquals(0, invoiceLedger.path("unscheduledAmount").asInt());
    assertTrue(invoiceLedger.toString().contains("\"payableEntityComponentType\":\"SCHEDULED\""));

    String single = createPayable("INVOICE", null, 1000);
    // The vendor code lacks the V- prefix that VENDOR has, and the request is expected to be
    // refused with 400.
    assertEquals(HttpStatus.BAD_REQUEST, exchange(HttpMethod.POST, "/payment/api/schedule/one",
        json("{'entityIdentifier':'%s','vendorCode':'A00001'}", single)).getStatusCode());
    JsonNode shown = call(HttpMethod.GET, "/payment/api/schedule/one/" + single + "/show", null).path("response");
    assertEquals(900, shown.path("unscheduledAmount").asInt());
    // The payment day as whole days since the epoch, dividing milliseconds by the milliseconds in
    // a day.
    int day = (int) (paymentDay(false) / 86_400_000L);
    // 50 disputed plus 600 scheduled out of 900 leaves 250 unscheduled.
    call(HttpMethod.POST, "/payment/api/schedule/one", json("{'entityIdentifier':'%s','vendorCode':'%s',"
        + "'disputedPaymentDTOS':[{'amount':50,'disputedReason':'short supply'}],"
        + "'scheduledPaymentDTOS':[{'scheduledPaymentDay':%d,'amount':600}]}", single, VENDOR, day));
    shown = call(HttpMethod.GET, "/payment/api/schedule/one/" + single + "/show", null).path("response");
    assertEquals(250, shown.path("unscheduledAmount").asInt());
    assertEquals(50, shown.path("disputedAmount").asInt());
    assertEquals(600, shown.path("scheduledPaymentDTOS").path(0).path("amount").asInt());

    // Resends only the scheduled lines with no disputes, which is expected to drop the dispute:
    // 900 minus 600 leaves 300.
    call(HttpMethod.POST, "/payment/api/schedule/one", json("{'entityIdentifier':'%s','vendorCode':'%s',"
        + "'scheduledPaymentDTOS':%s}", single, VENDOR, shown.path("scheduledPaymentDTOS")));
    shown = call(HttpMethod.GET, "/payment/api/schedule/one/" + single + "/show", null).path("response");
    assertEquals(300, shown.path("unscheduledAmount").asInt());
    assertEquals(0, shown.path("disputedPaymentDTOS").size());
  }
}
