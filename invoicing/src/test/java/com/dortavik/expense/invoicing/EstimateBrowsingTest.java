/*
 * Creates a two-day rent estimate and checks that each read endpoint finds it: the filtered list
 * and summary tiles, its components, the lookup from a book back to its estimate, and its audit
 * trail.
 */
package com.dortavik.expense.invoicing;

import static com.dortavik.expense.invoicing.EstimateCreationTest.assertAmount;
import static org.junit.Assert.assertEquals;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.http.HttpMethod;

public class EstimateBrowsingTest extends EstimateFixtures {

  private static final ExpenseType RENT = ExpenseType.MAINTENANCE_RENT;

  @Test
  public void estimateIsListedCountedAndTracedToItsBooks() throws Exception {
    List<String> books = rentBooks("C-MR-000002", RENT, RENT, 2);
    String number = createEstimate(RENT, books).path("estimateNumber").asText();
    // The filter spans creation from time zero to now and is narrowed by estimate number, so
    // exactly one estimate is expected.
    String filter = "expense-type=" + RENT + "&estimate-number=" + number + "&created-from=0"
        + "&created-to=" + System.currentTimeMillis();

    JsonNode listed = call(HttpMethod.GET, "/estimate?" + filter, null);
    assertEquals(1, listed.path("totalElements").asInt());
    assertEquals(2, listed.path("content").path(0).path("numberOfComponents").asInt());
    JsonNode tiles = call(HttpMethod.GET, "/estimate/summary?" + filter, null).path("response");
    assertEquals(1, tiles.path("APPROVAL PENDING").path("count").asInt());
    // Two days at 1290.32 each give 2580.64, and adding 464.52 of tax gives the 3045.16 total.
    assertAmount("3045.16", tiles.path("TOTAL").path("amount"));

    JsonNode components = call(HttpMethod.GET, "/estimate/components/" + number, RENT, null)
        .path("response").path("components");
    // Both sides go into TreeSets, so the comparison ignores the order in which components are
    // returned.
    assertEquals(new TreeSet<>(books), new TreeSet<>(components.findValuesAsText("bookCode")));
    assertEquals("BLRPC1", components.path(0).path("ouCode").asText());
    assertEquals(number, call(HttpMethod.GET, "/estimate/fetch-by-component/" + books.get(1), RENT,
        null).path("response").path("estimateNumber").asText());
    JsonNode trail = call(HttpMethod.GET, "/estimate/audit/" + number, null).path("response");
    // The first audit entry is the move into the first approval stage, recorded as made by ADMIN.
    assertEquals("PENDING_OPS_APPROVAL", trail.path(0).path("toStateCode").asText());
    assertEquals(ADMIN, trail.path(0).path("createdBy").asText());
  }
}
