/*
 * Follows an estimate to its vendor: after approval, a mail carries a link whose last segment is a
 * key, and with that key alone the vendor views the estimate, downloads its PDF and approves it
 * once. open fetches a path through rest and fails on any non-2xx answer.
 */
package com.dortavik.expense.invoicing;

import static com.dortavik.expense.invoicing.EstimateCreationTest.assertAmount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class VendorLinkTest extends EstimateFixtures {

  private static final ExpenseType RENT = ExpenseType.RESIDENTIAL_RENT;

  @Test
  public void vendorReadsAndApprovesTheEstimateOnceThroughTheMailedLink() throws Exception {
    String number = createEstimate(RENT, rentBooks("C-OR-000001", ExpenseType.OFFICE_RENT, RENT, 1))
        .path("estimateNumber").asText();
    // Approve is called twice, and the vendor's mail is only looked for after the second call.
    call(HttpMethod.PUT, "/estimate/approve", json("['%s']", number));
    call(HttpMethod.PUT, "/estimate/approve", json("['%s']", number));
    String body = mail("the vendor's approval mail", message ->
        message.path("subject").asText().contains(number)).path("body").asText();
    // The link is the text between the first href=" (6 characters long) and the first "> in the
    // body.
    String link = body.substring(body.indexOf("href=\"") + 6, body.indexOf("\">"));
    String key = link.substring(link.lastIndexOf('/') + 1);

    // The plain client gets 401 on the internal search, while the master paths below work with the
    // key.
    assertEquals(401, rest.getForEntity("/estimate?estimate-number=" + number
        + "&created-from=0&created-to=" + System.currentTimeMillis(), String.class)
        .getStatusCodeValue());
    JsonNode shown = open("/master/estimate/" + key).path("response");
    assertEquals("PENDING_VENDOR_APPROVAL", shown.path("status").asText());
    String address = shown.path("vendorBillingAddress").asText();
    assertTrue(address, address.startsWith("Kiran House, 14 Marol Maroshi Road,Andheri East"));
    // The one-day rent and maintenance amounts of the book.
    assertAmount("8064.52", shown.path("subChargesSummationMap").path("Rent"));
    assertAmount("483.87", shown.path("subChargesSummationMap").path("Maintenance"));
    byte[] zip = open("/master/estimate/download/PDF?estimate-type=INVOICE&estimate-number="
        + number).path("response").path("content").binaryValue();
    try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
      // The PDF is the first entry of the zip.
      entries.getNextEntry();
      try (PDDocument pdf = PDDocument.load(entries)) {
        String text = new PDFTextStripper().getText(pdf);
        assertTrue(text, text.contains("Estimate (" + number + ")"));
      }
    }

    assertTrue(open("/master/estimate/vendor/change-status/" + key + "/APPROVED")
        .path("response").asBoolean());
    // hard-copy matching is on for the vendor's residential rent
    assertEquals("PENDING_HARD_COPY_MATCHING", estimate(RENT, number).path("status").asText());
    // A second vendor action on the same key is refused with 400.
    ResponseEntity<String> again = rest.getForEntity("/master/estimate/vendor/change-status/"
        + key + "/REJECTED", String.class);
    assertEquals(400, again.getStatusCodeValue());
    assertEquals("Vendor action is already done.",
        read(again.getBody()).path("errorMessage").asText());
  }

  /**
   * Fetches path with rest, asserts a 2xx status with the body in the failure message, and parses
   * the body.
   */
  private JsonNode open(String path) {
    ResponseEntity<String> answer = rest.getForEntity(path, String.class);
    assertTrue(path + " answered " + answer.getBody(), answer.getStatusCode().is2xxSuccessful());
    return read(answer.getBody());
  }
}
