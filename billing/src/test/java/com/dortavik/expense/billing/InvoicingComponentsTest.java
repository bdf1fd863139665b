/*
 * Drives the calls the invoicing service makes on residential rent books: estimating components,
 * listing them, claiming books for billing, resetting a claim and finally marking them billed. The
 * lease is built from the office rent contract template with its expense type switched. Its two
 * daily books are found by search and carried through each status. Book statuses are checked
 * through book(), while the matching ledger rows are awaited because they appear only after the
 * response.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class InvoicingComponentsTest extends BookFixtures {

  private static final ExpenseType RENT = ExpenseType.RESIDENTIAL_RENT;

  @Test
  public void j16_componentsAutoInvoicingAndStatusForTheInvoicingService() throws Exception {
    // two days of a residential lease: 250000 rent + 15000 maintenance a month each
    long from = freeWeek(RENT);
    // The template is sent through /trigger/contract rather than a typed route, after expenseType
    // is replaced, so the books come out under RESIDENTIAL_RENT.
    ObjectNode lease = contract("C-OR-000001", ExpenseType.OFFICE_RENT, from, 2);
    lease.put("expenseType", RENT.name());
    call(HttpMethod.POST, "/trigger/contract", null, lease);
    // Searching from to from + DAY returns the lease's two daily books; path(0) and path(1) take
    // them in the order the search returns them.
    JsonNode days = books(RENT, from, from + DAY, lease.path("code").asText());
    String day1 = days.path(0).path("expenseBookCode").asText();
    String day2 = days.path(1).path("expenseBookCode").asText();
    String amount = days.path(0).path("preTaxAmount").asText();

    JsonNode component = call(HttpMethod.POST, "/estimate/component", RENT, json(
        "{'componentCodes':['%s']}", day1)).path("response").path(0);
    assertEquals(lease.path("code").asText(), component.path("contractCode").asText());
    assertEquals("V-A00001:V-A00001-S-0001", component.path("vendorAddressCode").asText());
    // The two charges are the rent and the maintenance named above.
    assertEquals(2, component.path("componentChargeDTOs").size());
    assertAmount(amount, component.path("amount"));
    JsonNode auto = call(HttpMethod.POST, "/estimate/component/auto", RENT, json(
        "{'componentCodes':['%s','%s']}", day1, day2)).path("response");
    assertEquals(2, auto.size());
    assertEquals("IN-MH", auto.path(0).path("vendorStateCode").asText());
    JsonNode listed = call(HttpMethod.POST, "/invoicing/components", RENT, json("['%s']", day1))
        .path("response").path(0);
    assertEquals("Mumbai Bhiwandi PC", listed.path("ouName").asText());
    assertEquals(from, listed.path("rentDate").asLong());
    assertAmount(amount, listed.path("preTaxAmount"));

    // createdTo of from + DAY reaches the second day's book, so both days are claimed and moved to
    // BILLING_IN_PROGRESS.
    JsonNode pairs = call(HttpMethod.POST, "/estimate/request/auto", RENT, json(
        "{'vendorCodes':['V-A00001'],'createdTo':%d}", from + DAY)).path("response").path("pairs");
    assertTrue(pairs.toString(), pairs.findValuesAsText("code").contains(day1));
    assertTrue(pairs.toString(), pairs.findValuesAsText("code").contains(day2));
    assertEquals("BILLING_IN_PROGRESS", book(RENT, day1).path("status").asText());
    await("the ledger entry", () -> ledgerStates(day1).contains("BILLING_IN_PROGRESS"));
    // The reset returns the count of books it released: one here, day2, which goes back to
    // READY_FOR_BILLING while day1 stays claimed.
    assertEquals(1, call(HttpMethod.POST, "/estimate/reset/auto", RENT, json("['%s']", day2))
        .path("response").asInt());
    assertEquals("READY_FOR_BILLING", book(RENT, day2).path("status").asText());

    call(HttpMethod.POST, "/estimate/change-status-billing-flag", RENT, json("{'componentCodes':"
        + "['%s','%s'],'changeStatus':true,'toStatus':'BILLED','changeBillingFlag':true,"
        + "'toBillingFlag':false}", day1, day2));
    assertEquals("BILLED", book(RENT, day1).path("status").asText());
    assertEquals("BILLED", book(RENT, day2).path("status").asText());
    await("the ledger entry", () -> ledgerStates(day2).contains("BILLED"));
    // Once billed, day1 is no longer offered as a component, so the estimate call is refused.
    ResponseEntity<String> refused = exchange(ADMIN, HttpMethod.POST, "/estimate/component", RENT,
        json("{'componentCodes':['%s']}", day1));
    assertEquals("No Rent Books found for provided codes.", read(refused.getBody()).path("errorMessage")
        .asText());
  }

  // status changes asked by the invoicing service are kept under the rent type's own book entity
  private List<String> ledgerStates(String code) {
    return jdbcTemplate.queryForList("select to_state_code from entity_action_ledger where entity_code = ?"
        + " and entity_type = 'RESIDENTIAL_RENT_BOOK'", String.class, code);
  }
}
