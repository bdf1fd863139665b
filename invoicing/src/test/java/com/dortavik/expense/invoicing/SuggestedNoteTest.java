/*
 * Checks that revising the rent of books already billed on an approved estimate yields a suggested
 * note, with matching amounts per estimate, per book, per charge, in the CSV download and in
 * billing's provision. Books and estimate come from the fixture base, and the suggestion is polled
 * for because it appears only after the revision is processed.
 */
package com.dortavik.expense.invoicing;

import static com.dortavik.expense.invoicing.EstimateCreationTest.assertAmount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.springframework.http.HttpMethod;

public class SuggestedNoteTest extends ChangeLogFixtures {

  private static final ExpenseType RENT = ExpenseType.OFFICE_RENT;

  @Test
  public void revisedRentOfBilledBooksIsSuggestedAsANote() throws Exception {
    // Start of the time window for the suggested-note search and download.
    long from = System.currentTimeMillis();
    // Two rent books, both billed on the estimate below.
    List<String> books = rentBooks("C-OR-000001", RENT, RENT, 2);
    String number = createEstimate(RENT, books).path("estimateNumber").asText();
    approve(number);

    // 250000 a month becomes 310000: 10000 instead of 8064.52 a day of January
    reviseRent(RENT, books, 310000);

    // Polled until both books show up as suggested components.
    await("the suggested note", () -> call(HttpMethod.GET, "/note/suggested/" + number, RENT, null)
        .path("response").size() == 2);
    JsonNode suggested = call(HttpMethod.GET, "/note/suggested?expense-type=" + RENT
        + "&estimate-number=" + number + "&last-updated-from=" + from + "&last-updated-to="
        + System.currentTimeMillis(), null).path("content");
    assertEquals(1, suggested.size());
    assertEquals(2, suggested.path(0).path("numberOfAtoms").asInt());
    // Each book was billed 8064.52 rent plus 483.87 maintenance, that is 8548.39, and two books
    // make 17096.78.
    assertAmount("17096.78", suggested.path(0).path("billedAmount"));
    // After the revision each book is 10000 plus 483.87, that is 10483.87, and two make 20967.74;
    // the difference is 20967.74 - 17096.78 = 3870.96.
    assertAmount("20967.74", suggested.path(0).path("currentAmount"));
    assertAmount("3870.96", suggested.path(0).path("differenceAmount"));
    assertEquals("CREDIT", suggested.path(0).path("noteType").asText());
    // A viewer gets 401 on the same suggestion.
    assertEquals(401, exchange(VIEWER, HttpMethod.GET, "/note/suggested/" + number, RENT, null)
        .getStatusCodeValue());
    for (JsonNode component : call(HttpMethod.GET, "/note/suggested/" + number, RENT, null)
        .path("response")) {
      assertAmount("8548.39", component.path("billedAmount"));
      assertAmount("10483.87", component.path("currentAmount"));
    }

    JsonNode change = call(HttpMethod.GET, "/note/component-change/" + books.get(0), RENT, null)
        .path("response");
    // One book changes by 10000 - 8064.52 = 1935.48; only the rent charge moves, while maintenance
    // stays at 483.87.
    assertAmount("1935.48", change.path("changeAmount"));
    for (JsonNode charge : change.path("changes").path(0).path("chargeDifferences")) {
      boolean rent = "MONTHLY_RENT".equals(charge.path("chargeType").asText());
      assertAmount(rent ? "8064.52" : "483.87", charge.path("oldCharge"));
      assertAmount(rent ? "10000.00" : "483.87", charge.path("newCharge"));
    }

    String csv = new String(call(HttpMethod.GET, "/note/suggested/download?expense-type=" + RENT
        + "&estimate-number=" + number + "&last-updated-from=" + from + "&last-updated-to="
        + System.currentTimeMillis(), null).path("response").path("content").binaryValue(),
        StandardCharsets.UTF_8);
    // The CSV row carries the two books and the same billed, current and difference amounts.
    assertTrue(csv, csv.contains("," + number + ",Office Rent,V-A00001,Kiran Estates Private "
        + "Limited,2,17096.78,20967.74,Credit,3870.96\n"));

    // billing's provision code of a rent book is the part of the contract reference (REF-RUN-n)
    // between its first two hyphens
    JsonNode provisions = call(HttpMethod.GET, "/estimate/change-log/provision?expense-type="
        + RENT + "&end-time=" + System.currentTimeMillis(), null).path("response");
    for (JsonNode provision : provisions) {
      // The loop returns on the provision of this run; falling through means none was found.
      if (RUN.equals(provision.path("reference").asText())) {
        assertAmount("3870.96", provision.path("totalAmount"));
        return;
      }
    }
    throw new AssertionError("no provision of this run: " + provisions);
  }
}
