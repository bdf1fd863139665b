/*
 * Walks a residential rent estimate through hard-copy matching. After three approvals it uploads a
 * scanned hard copy with no invoice words and keys in a wrong vendor total. Bulk approval is then
 * refused, and rejecting the matching mails the vendor the correct value. A second, readable
 * upload that is keyed in right gets bulk-approved and moves the estimate to final finance
 * approval; uploadedHardCopy prepares each matching, and flag and view reread its state from the
 * service.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class HardCopyMatchingTest extends EstimateFixtures {

  private static final ExpenseType RENT = ExpenseType.RESIDENTIAL_RENT;

  @Test
  public void mismatchedHardCopyIsRejectedAndMatchedOneBulkApproved() throws Exception {
    // The books come from an office-rent contract republished as residential rent.
    String number = createEstimate(RENT, rentBooks("C-OR-000001", ExpenseType.OFFICE_RENT, RENT, 1))
        .path("estimateNumber").asText();
    // operations, finance, then operations on the vendor's behalf
    for (int i = 0; i < 3; i++) {
      call(HttpMethod.PUT, "/estimate/approve", json("['%s']", number));
    }
    assertEquals("PENDING_HARD_COPY_MATCHING",
        call(HttpMethod.GET, "/matching/details?estimateNumber=" + number, null).path("response")
            .path("status").asText());

    // a scan with no invoice words on it, and the vendor's total keyed in wrong
    ObjectNode copy = uploadedHardCopy(number);
    // The first page holds only the invoice number, so the text check finds no invoice words on
    // it.
    assertEquals("NO_TEXT_MATCH", flag(copy));
    // Kept so that the rejection mail can be checked for the correct total.
    String total = value(copy, "TOTAL_AMOUNT");
    setVendorValue(copy, "TOTAL_AMOUNT", "99999.00");
    call(HttpMethod.POST, "/matching", copy);
    for (JsonNode field : view(copy).path("fields")) {
      // Only TOTAL_AMOUNT may be flagged as a mismatch, because uploadedHardCopy copied every
      // other value into vendorValue.
      assertEquals(field.toString(), "TOTAL_AMOUNT".equals(field.path("key").asText()),
          field.path("misMatch").asBoolean());
    }
    ResponseEntity<String> bulk = exchange(ADMIN, HttpMethod.POST, "/matching/approve/bulk",
        "[" + copy.path("matchingId").asLong() + "]");
    assertEquals(400, bulk.getStatusCodeValue());
    assertEquals("Estimate Matching for estimate " + number + " is not matched",
        read(bulk.getBody()).path("errorMessage").asText());
    // Rejection takes the same matching body as submission.
    call(HttpMethod.POST, "/matching/reject", copy);
    JsonNode mail = mail("the rejection mail", message -> message.path("subject").asText()
        .equals("Invoice " + number + ": hard copy rejected"));
    assertEquals("[\"accounts@kiranestates.example\"]", mail.path("to").toString());
    // the mail gives the correct value of each mismatched field
    assertTrue(mail.path("body").asText(),
        mail.path("body").asText().contains("<td>Total Amount</td><td>" + total + "</td>"));

    // a readable tax invoice, keyed in right
    ObjectNode second = uploadedHardCopy(number, "TAX INVOICE", "TOTAL " + total);
    assertEquals("NONE", flag(second));
    call(HttpMethod.POST, "/matching", second);
    // Bulk approval takes a JSON array of matching ids.
    call(HttpMethod.POST, "/matching/approve/bulk", "[" + second.path("matchingId").asLong() + "]");

    assertEquals("PENDING_FINAL_FINANCE_APPROVAL", estimate(RENT, number).path("status").asText());
    JsonNode listed = call(HttpMethod.POST, "/matching/filter?page=1&size=100",
        json("{'matchingStatuses':['APPROVED'],'fromDate':%d,'toDate':%d}",
            System.currentTimeMillis() - DAY, System.currentTimeMillis()));
    boolean found = false;
    for (JsonNode matching : listed.path("content")) {
      // Accumulates over every listed matching, so any one entry with this id, this estimate and
      // no flag is enough.
      found |= matching.path("matchingId").asLong() == second.path("matchingId").asLong()
          && number.equals(matching.path("entityIdentifier").asText())
          && !matching.path("isFlagged").asBoolean();
    }
    assertTrue(listed.toString(), found);
  }

  /**
   * Creates a matching for the estimate and uploads an image of the given lines plus a fresh
   * invoice number against it. It then waits for the document's flag and fills in the fields so
   * that every vendorValue equals its value.
   */
  private ObjectNode uploadedHardCopy(String number, String... lines) throws Exception {
    ObjectNode matching = (ObjectNode) call(HttpMethod.GET, "/matching/create?estimateNumber="
        + number, null).path("response");
    matching.put("invoiceNumber", newCode("INV"));
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    // copyOf pads with one null slot, which the invoice number then fills, so the lines ("A") give
    // the page ("A", invoice number).
    String[] page = Arrays.copyOf(lines, lines.length + 1);
    page[lines.length] = matching.path("invoiceNumber").asText();
    form.add("document-list", file("hard-copy.png", scan(page)));
    call(HttpMethod.POST, "/documents/upload?entity-type=ESTIMATE_MATCHING&entity-identifier="
        + matching.path("matchingId").asLong(), form);
    // flag rereads the matching and stays null until the uploaded document has a text flag.
    await("the hard copy's flag", () -> flag(matching) != null);
    matching.put("invoiceDate", System.currentTimeMillis());
    matching.put("hsnCode", "997211");
    for (JsonNode field : matching.path("fields")) {
      ((ObjectNode) field).put("vendorValue", field.path("value").asText());
    }
    return matching;
  }

  private String flag(JsonNode matching) {
    JsonNode flag = view(matching).path("documentMetaDataDTOS").path(0).path("flag");
    // A missing or non-text flag counts as null, which makes the await in uploadedHardCopy keep
    // waiting.
    return flag.isTextual() ? flag.asText() : null;
  }

  private JsonNode view(JsonNode matching) {
    return call(HttpMethod.GET, "/matching/view?estimateMatchingId="
        + matching.path("matchingId").asLong(), null).path("response");
  }

  private static String value(JsonNode matching, String key) {
    for (JsonNode field : matching.path("fields")) {
      if (key.equals(field.path("key").asText())) {
        return field.path("value").asText();
      }
    }
    // A missing key fails the test, with the whole matching in the message.
    throw new AssertionError("no " + key + " in " + matching);
  }

  private static void setVendorValue(JsonNode matching, String key, String vendorValue) {
    // Sets every field that has the key; if no such field exists, the matching is left as it was.
    for (JsonNode field : matching.path("fields")) {
      if (key.equals(field.path("key").asText())) {
        ((ObjectNode) field).put("vendorValue", vendorValue);
      }
    }
  }
}
