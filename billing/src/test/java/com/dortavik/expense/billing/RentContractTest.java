/*
 * Drives one maintenance-rent contract through its possession-date lifecycle over the HTTP API.
 * After activation its daily books sit in DATA_MISSING. Posting a possession date drops the books
 * before it and makes the rest READY_FOR_BILLING. Along the way it checks the OU and contract
 * lookups, that a VIEWER is refused, and that a date beyond the contract's five days is rejected
 * with a message.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class RentContractTest extends BookFixtures {

  @Test
  public void j06_possessionDateAndContractOuLookups() {
    // a maintenance contract without possession: its five days wait for the possession date
    JsonNode contract = activateRentContract("C-MR-000002", ExpenseType.MAINTENANCE_RENT, 5);
    String code = contract.path("code").asText();
    long start = contract.path("effectiveDate").asLong();
    // The range start to start + 4 * DAY covers five rent dates, one for each day of the five-day
    // contract.
    JsonNode days = books(ExpenseType.MAINTENANCE_RENT, start, start + 4 * DAY, code);
    assertEquals(5, days.size());
    assertEquals("DATA_MISSING", days.path(0).path("status").asText());
    JsonNode atOu = call(HttpMethod.GET, "/maintenance_rent/contract-details/BLRPC1",
        ExpenseType.MAINTENANCE_RENT, null).path("response").path("contractLiteDTO");
    assertTrue(atOu.toString(), atOu.findValuesAsText("contractCode").contains(code));

    // Possession on day three (start + 2 * DAY) leaves exactly the days at +2, +3 and +4, which
    // the size-3 check later relies on.
    String possession = json("{'contractLiteDTO':[{'contractCode':'%s','possessionDate':%d}]}", code,
        start + 2 * DAY);
    ResponseEntity<String> refused = exchange(VIEWER, HttpMethod.POST, "/maintenance_rent/possession-date",
        ExpenseType.MAINTENANCE_RENT, possession);
    assertEquals(HttpStatus.UNAUTHORIZED, refused.getStatusCode());
    // An ADMIN passes authorization, so this refusal comes from validation: start + 9 * DAY lies
    // past the contract's five days.
    refused = exchange(ADMIN, HttpMethod.POST, "/maintenance_rent/possession-date",
        ExpenseType.MAINTENANCE_RENT, json("{'contractLiteDTO':[{'contractCode':'%s','possessionDate':"
            + "%d}]}", code, start + 9 * DAY));
    assertEquals("Possession date should lie between contract effective and expiry date",
        read(refused.getBody()).path("errorMessage").asText());

    // from the third day on the days are billable, the first two leave the books
    call(HttpMethod.POST, "/maintenance_rent/possession-date", ExpenseType.MAINTENANCE_RENT, possession);
    days = books(ExpenseType.MAINTENANCE_RENT, start, start + 4 * DAY, code);
    assertEquals(3, days.size());
    for (JsonNode day : days) {
      assertEquals("READY_FOR_BILLING", day.path("status").asText());
      assertTrue(day.path("rentDate").asLong() >= start + 2 * DAY);
    }
    JsonNode lite = call(HttpMethod.GET, "/maintenance_rent/ou-details/" + code,
        ExpenseType.MAINTENANCE_RENT, null).path("response").path("rentContractLiteDTO");
    assertEquals(start + 2 * DAY, lite.path("possessionDate").asLong());
    assertEquals(contract.path("expiryDate").asLong(), lite.path("expiryDate").asLong());
    // The response must be exactly a one-element JSON array holding this contract's code.
    assertEquals("[\"" + code + "\"]", call(HttpMethod.POST, "/maintenance_rent/check-contracts",
        ExpenseType.MAINTENANCE_RENT, json("{'createdFrom':%d,'createdTo':%d,'contractCodes':['%s']}",
            start, start + 4 * DAY, code)).path("response").toString());
  }
}
