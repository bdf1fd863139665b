/*
 * Checks the purchase request workflow through the API: a new request waits at its first approval
 * level, the buyer can approve it or reject it with a reason, a viewer without the level's role
 * cannot approve, and an approved line can be force-closed. Mails are read from the outbox, with
 * the notification task run directly so the pending-approval mail is sent at once.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.invoicing.schedule.ProcurementEmailTask;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class PurchaseRequestTest extends ProcurementTestBase {

  @Autowired
  private ProcurementEmailTask procurementEmailTask;

  @Test
  public void purchaseRequestIsApprovedAtItsLevelAndItsLinesForceClosed() throws Exception {
    String code = createPurchaseRequest(4);
    JsonNode request = buy(HttpMethod.GET, "/purchase-request/" + code, null).path("response");
    assertEquals("PENDING_APPROVAL_1", request.path("status").asText());
    // With one line, the request total equals that line's total of 4720.
    assertEquals(0, request.path("totalAmount").decimalValue().compareTo(BigDecimal.valueOf(4720)));
    JsonNode line = request.path("components").path(0);
    assertEquals(0, line.path("totalAmount").decimalValue().compareTo(BigDecimal.valueOf(4720)));
    assertEquals("IN-DL", line.path("deliveryState").asText());

    procurementEmailTask.sendPurchaseRequestNotifications();
    await("the pending-approval mail", () -> mail("Purchase Request").path("body").asText()
        .contains(code));
    // The pending-approval mail is addressed to BUYER, who approves the request below.
    assertTrue(mail("Purchase Request").path("to").toString().contains(BUYER));

    buy(HttpMethod.GET, "/purchase-request/APPROVE/" + code, null);
    JsonNode log = buy(HttpMethod.GET, "/purchase-request/action-logs/" + code, null).path("response");
    // The newest action log entry, at the end of the list, records the move from level 1 to
    // APPROVED.
    assertEquals("APPROVED", log.path(log.size() - 1).path("toStateCode").asText());
    assertEquals("PENDING_APPROVAL_1", log.path(log.size() - 1).path("fromStateCode").asText());

    // Force-close takes the line id, not the request code, and sets requesterForceClose on that
    // line.
    buy(HttpMethod.POST, "/purchase-request/force-close/" + line.path("id").asLong(), null);
    assertTrue(buy(HttpMethod.GET, "/purchase-request/" + code, null).path("response")
        .path("components").path(0).path("requesterForceClose").asBoolean());
    JsonNode closed = mail("Purchase request " + code + " closed");
    assertEquals(BUYER, closed.path("to").path(0).asText());
  }

  @Test
  public void rejectedPurchaseRequestIsMailedToItsRequester() throws Exception {
    String code = createPurchaseRequest(2);
    // The reason travels as a query parameter and must reappear in the rejection mail body.
    buy(HttpMethod.GET, "/purchase-request/REJECT/" + code + "?reason=over budget", null);

    assertEquals("REJECTED", buy(HttpMethod.GET, "/purchase-request/" + code, null)
        .path("response").path("status").asText());
    // The rejection mail is polled for by its subject until it exists.
    await("the rejection mail", () -> !mail("Purchase request " + code + " rejected").isNull());
    JsonNode mail = mail("Purchase request " + code + " rejected");
    assertEquals(BUYER, mail.path("to").path(0).asText());
    assertTrue(mail.path("body").asText().contains("over budget"));
  }

  @Test
  public void approvalWithoutTheLevelsRoleIsRefused() {
    String code = createPurchaseRequest(1);

    ResponseEntity<String> answer =
        exchange(VIEWER, HttpMethod.GET, "/purchase-request/APPROVE/" + code, null);

    assertEquals(400, answer.getStatusCodeValue());
    assertTrue(answer.getBody(), answer.getBody().contains("Not authorized"));
    // The refused approval leaves the request at its first level.
    assertEquals("PENDING_APPROVAL_1", buy(HttpMethod.GET, "/purchase-request/" + code, null)
        .path("response").path("status").asText());
  }
}
