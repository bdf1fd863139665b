/*
 * Follows a note of suggested changes for two rent books from refusal to approval. Before the
 * estimate is approved, the note is refused; after approval, the rent is revised and the test
 * waits for two suggested changes. A first note is rejected with a reason, which must reach its
 * maker by mail. A second note is then created, checked for type, amounts, linked change logs and
 * PDF text, and approved three times.
 */
package com.dortavik.expense.invoicing;

import static com.dortavik.expense.invoicing.EstimateCreationTest.assertAmount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class NoteTest extends ChangeLogFixtures {

  private static final ExpenseType RENT = ExpenseType.MAINTENANCE_RENT;
  private static final String MAKER = "ops.maker@dortavik.example";

  @Test
  public void noteOfSuggestedChangesIsRejectedThenMadeAgainApprovedAndPrinted() throws Exception {
    List<String> books = rentBooks("C-MR-000002", RENT, RENT, 2);
    String number = createEstimate(RENT, books).path("estimateNumber").asText();
    String request = list(books);
    // request lists the books the note covers; sent before approval it must be refused with the
    // estimate's number in the message.
    ResponseEntity<String> early = exchange(ADMIN, HttpMethod.POST, "/note/" + number, request);
    assertEquals(400, early.getStatusCodeValue());
    assertEquals("Estimate[" + number + "] is not approved yet.",
        read(early.getBody()).path("errorMessage").asText());
    approve(number);
    // 40000 a month becomes 46500: 1500 instead of 1290.32 a day of January
    reviseRent(RENT, books, 46500);
    await("the suggested note", () -> call(HttpMethod.GET, "/note/suggested/" + number, RENT, null)
        .path("response").size() == 2);
    // The viewer user may not create a note and gets 401.
    assertEquals(401, exchange(VIEWER, HttpMethod.POST, "/note/" + number, request)
        .getStatusCodeValue());

    String rejected = createNote(number, request);
    call(HttpMethod.PUT, "/note/reject/" + rejected, "Maintenance is not due for these days");
    assertEquals("REJECTED", note(rejected).path("status").asText());
    JsonNode mail = mail("the rejection mail", message ->
        message.path("subject").asText().contains(rejected));
    // The rejection mail goes only to the maker who created the note.
    assertEquals("[\"" + MAKER + "\"]", mail.path("to").toString());
    assertTrue(mail.path("body").asText(),
        mail.path("body").asText().contains("Maintenance is not due for these days"));

    String note = createNote(number, request);
    JsonNode created = note(note);
    assertEquals("CREDIT", created.path("noteType").asText());
    // Worked: each book gains 1500 - 1290.32 = 209.68, so two books give 419.36; adding 18% GST
    // gives a total of 494.84, and the PDF shows CGST at 9%, 37.74.
    assertAmount("419.36", created.path("preTaxAmount"));
    assertAmount("494.84", created.path("totalAmount"));
    assertEquals(2, call(HttpMethod.GET, "/note/change-log/" + note, RENT, null).path("response")
        .size());
    String text = pdfText(note);
    assertTrue(text, text.contains("Credit Note " + note));
    assertTrue(text, text.contains("Ref Invoice No. - " + number + " Rs. 419.36"));
    assertTrue(text, text.contains("CGST Rs. 37.74"));

    // operations, finance, then operations on the vendor's behalf
    for (int i = 0; i < 3; i++) {
      // Each call moves the note one approval step, and the third leaves it APPROVED.
      call(HttpMethod.PUT, "/note/approve", json("['%s']", note));
    }
    assertEquals("APPROVED", note(note).path("status").asText());
  }

  /**
   * Records the time before posting, so the listing searches only notes created since then, and
   * returns the number of the note made for this estimate; it fails if none is among the first 100
   * listed.
   */
  private String createNote(String estimateNumber, String books) {
    long from = System.currentTimeMillis();
    // Posted as MAKER, the address the rejection mail is expected to reach.
    assertTrue(exchange(MAKER, HttpMethod.POST, "/note/" + estimateNumber, books).getStatusCode()
        .is2xxSuccessful());
    for (JsonNode note : call(HttpMethod.GET, "/estimate?type=NOTE&expense-type=" + RENT
        + "&page-size=100&created-from=" + from + "&created-to=" + System.currentTimeMillis(), null)
        .path("content")) {
      if (estimateNumber.equals(note.path("estimateNumber").asText())) {
        return note.path("noteNumber").asText();
      }
    }
    throw new AssertionError("no note of " + estimateNumber);
  }

  private JsonNode note(String noteNumber) {
    // Looks a note up by number across all creation times and returns the first listed entry.
    return call(HttpMethod.GET, "/estimate?type=NOTE&note-numbers=" + noteNumber
        + "&created-from=0&created-to=" + System.currentTimeMillis(), null).path("content").path(0);
  }

  /**
   * Waits until the download answers 2xx, then reads the content as a zip whose first entry must
   * be NOTE-<number>.pdf, and returns that PDF's text via PDFBox.
   */
  private String pdfText(String noteNumber) throws Exception {
    String path = "/note/download/PDF?estimate-number=" + noteNumber;
    await("the note's PDF", () -> exchange(ADMIN, HttpMethod.GET, path, null).getStatusCode()
        .is2xxSuccessful());
    // binaryValue decodes the base64 text of the content node into the zip bytes.
    byte[] zip = call(HttpMethod.GET, path, null).path("response").path("content").binaryValue();
    try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
      assertEquals("NOTE-" + noteNumber + ".pdf", entries.getNextEntry().getName());
      try (PDDocument document = PDDocument.load(entries)) {
        return new PDFTextStripper().getText(document);
      }
    }
  }
}
