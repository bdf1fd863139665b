/*
 * Checks the search and summary endpoints over the daily books of an activated office rent
 * contract, and the access rules on search. One filter covering the contract's period and code
 * drives both calls. Every book is expected to carry the contract's vendor, OU, status and the
 * day's share of the monthly amount.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class ExpenseBookSearchTest extends BillingTestBase {

  @Test
  public void j01_searchAndSummariseBooksOfAnActivatedContract() {
    // January 2025 of the office lease: a book a day of (250000 rent + 15000 maintenance) / 31
    JsonNode contract = activateRentContract("C-OR-000001", ExpenseType.OFFICE_RENT, 31);
    // createdFrom and createdTo span the contract's effective and expiry dates, so every book of
    // the contract is matched.
    String filter = json("{'createdFrom':%d,'createdTo':%d,'contractCodes':['%s']}",
        contract.path("effectiveDate").asLong(), contract.path("expiryDate").asLong(),
        contract.path("code").asText());

    // page=1 with size 100 holds all 31 books on one page, so the loop below checks each of them.
    JsonNode page = call(HttpMethod.POST, "/expense-billing/search?page=1&size=100",
        ExpenseType.OFFICE_RENT, filter);
    assertEquals(31, page.path("totalElements").asInt());
    for (JsonNode book : page.path("content")) {
      assertEquals("V-A00001", book.path("vendorCode").asText());
      assertEquals("Kiran Estates", book.path("vendorName").asText());
      assertEquals("BOMPC1", book.path("ouCode").asText());
      assertEquals("READY_FOR_BILLING", book.path("status").asText());
      // 265000 / 31 = 8548.387…, rounded to 8548.39.
      assertEquals(0, new BigDecimal("8548.39").compareTo(book.path("preTaxAmount").decimalValue()));
    }

    JsonNode summary = call(HttpMethod.POST, "/expense-billing/summary", ExpenseType.OFFICE_RENT,
        filter).path("response");
    assertEquals(31, summary.path("TOTAL").path("count").asInt());
    // The total is the sum of the rounded daily amounts: 31 × 8548.39 = 265000.09, not 265000.
    assertEquals(0, new BigDecimal("265000.09").compareTo(summary.path("TOTAL").path("amount").decimalValue()));
    assertEquals(31, summary.path("READY_FOR_BILLING").path("count").asInt());
    assertEquals(0, summary.path("BILLED").path("count").asInt());

    // The VIEWER user is refused search with 401.
    assertEquals(HttpStatus.UNAUTHORIZED, exchange(VIEWER, HttpMethod.POST,
        "/expense-billing/search", ExpenseType.OFFICE_RENT, filter).getStatusCode());
    // The ADMIN user is refused with 400 when no expense type is sent.
    assertEquals(HttpStatus.BAD_REQUEST, exchange(ADMIN, HttpMethod.POST,
        "/expense-billing/search", null, filter).getStatusCode());
  }
}
