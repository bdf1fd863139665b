package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.http.HttpMethod;

/**
 * Checks that triggering auto invoicing for a vendor turns the vendor's ready expense books into
 * estimates created by the system. Two books are set up, the trigger runs for billing day 1, and
 * the test then waits for each book to be linked to an estimate. It finally checks the estimate's
 * creator, its status, and the status of both books.
 */
public class AutoInvoicingTest extends EstimateFixtures {

  private static final ExpenseType EQUIPMENT = ExpenseType.EQUIPMENT_RENT;

  @Test
  public void vendorsReadyBooksBecomeSystemEstimatesPerBillingPeriod() throws Exception {
    // Creates two equipment-rent books from the maintenance contract, which the trigger below is
    // expected to pick up.
    List<String> books = rentBooks("C-MR-000002", ExpenseType.MAINTENANCE_RENT, EQUIPMENT, 2);

    call(HttpMethod.GET, "/estimate/trigger/auto?vendorCode=V-A00001&expenseType=" + EQUIPMENT
        + "&triggerDay=1", null);

    // Estimates are created asynchronously, so the test polls until both books report an estimate
    // number.
    await("the estimates of the books", () -> estimateOf(books.get(0)).hasNonNull("estimateNumber")
        && estimateOf(books.get(1)).hasNonNull("estimateNumber"));
    // the vendor is billed monthly on the 1st: January 1st ends a period, the 2nd starts the next
    String first = estimateOf(books.get(0)).path("estimateNumber").asText();
    assertNotEquals(first, estimateOf(books.get(1)).path("estimateNumber").asText());
    JsonNode estimate = estimate(EQUIPMENT, first);
    assertEquals("System", estimate.path("createdBy").asText());
    assertEquals("PENDING_OPS_APPROVAL", estimate.path("status").asText());
    assertEquals(Arrays.asList("BILLING_IN_PROGRESS", "BILLING_IN_PROGRESS"),
        bookStatuses(EQUIPMENT, books));
  }

  /**
   * Returns the estimate that is linked to one book, looked up by the book's code.
   */
  private JsonNode estimateOf(String bookCode) {
    return call(HttpMethod.GET, "/estimate/fetch-by-component/" + bookCode, EQUIPMENT, null)
        .path("response");
  }
}
