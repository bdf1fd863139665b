/*
 * Exercises the advance endpoints over HTTP. The first test creates a deposit advance and checks
 * how it shows up while pending. It then approves the advance, confirms the open amount reported
 * by payment, and checks that a further approval is refused. The second test reads the advance
 * that a rent contract asks to be collected.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class AdvanceTest extends InvoicingTestBase {

  @Test
  public void approvedAdvanceShowsTheOpenAmountOfPayment() throws Exception {
    // The same knockoff instant is used as both ends of the query window, so the summary and list
    // queries are aimed at the advance created with that date.
    long knockoff = System.currentTimeMillis() - 1000;
    String window = "from=" + knockoff + "&to=" + knockoff;
    String id = create(knockoff);
    assertEquals(1, call(HttpMethod.GET, "/advance/summary?" + window, null).path("response")
        .path("PENDING_OPS_APPROVAL").path("count").asInt());

    // Three approval calls take the advance to APPROVED, as the next assertion expects.
    for (int level = 0; level < 3; level++) {
      call(HttpMethod.PUT, "/advance/approve/" + id, null);
    }
    JsonNode advance = call(HttpMethod.GET, "/advance/view/" + id, null).path("response");
    assertEquals("APPROVED", advance.path("estimateStatus").asText());
    // 30000 is the sum of the two line items that create sends, 25000 and 5000.
    assertEquals(0, advance.path("amount").decimalValue().compareTo(BigDecimal.valueOf(30000)));
    assertEquals(1, advance.path("documentHash").size());

    // The open amount is reported asynchronously, so the test polls until the first listed advance
    // shows 30000.
    await("the open amount from payment", () -> BigDecimal.valueOf(30000).compareTo(
        call(HttpMethod.GET, "/advance?" + window, null).path("content").path(0).path("openAmount")
            .decimalValue()) == 0);

    // exchange is used instead of call so that the 400 response can be checked rather than failing
    // the test outright.
    ResponseEntity<String> again = exchange(ADMIN, HttpMethod.PUT, "/advance/approve/" + id, null);
    assertEquals(400, again.getStatusCodeValue());
    assertTrue(again.getBody(), again.getBody().contains("already approved"));
  }

  @Test
  public void rentContractGivesTheDepositToCollect() {
    JsonNode advance = call(HttpMethod.GET, "/advance/view/contract?contract-code=C-OR-000001"
        + "&vendor-code=V-A00001&expense-type=OFFICE_RENT", null).path("response");

    assertEquals("Kiran Estates", advance.path("vendorName").asText());
    assertEquals("SD", advance.path("advanceType").asText());
    JsonNode deposit = advance.path("advanceLineItemDTOList").path(0);
    assertEquals("SECURITY_DEPOSIT", deposit.path("description").asText());
    assertEquals(0, deposit.path("amount").decimalValue().compareTo(BigDecimal.valueOf(1500000)));
  }

  /**
   * Uploads a receipt first, then creates the advance with that receipt's file hash attached, and
   * returns the advance's entity identifier.
   */
  private String create(long knockoff) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("document-list", file("receipt.txt", "deposit receipt".getBytes()));
    String fileHash = call(HttpMethod.POST, "/documents/upload?entity-type=ADVANCE_COLLECTION", form)
        .path("response").path(0).path("fileHash").asText();
    return call(HttpMethod.POST, "/advance", json("{'vendorCode':'V-C00003',"
        + "'siteCode':'V-C00003-S-0001','paymentIdentifier':'V-C00003-P-01',"
        + "'type':'ADVANCE_COLLECTION','advanceType':'SD','expenseComponent':'Housekeeping',"
        + "'knockoffDate':%d,'advanceLineItemDTOList':[{'amount':25000,'description':'Security deposit'},"
        + "{'amount':5000,'description':'Key deposit'}],'documentHash':[{'fileHash':'%s'}]}",
        knockoff, fileHash)).path("response").path("entityIdentifier").asText();
  }
}
