/*
 * Checks, against the running billing service, that a book's invoice address starts at the
 * vendor's site for the book's OU and can be read and replaced per expense type. The single test
 * activates a fauji and a housekeeping contract for a free week, builds their book codes, then
 * reads and rewrites their addresses. It checks that two refused updates leave the stored address
 * as it was. It ends with the same write-and-read round trip for an rlh book and an office rent
 * book, so each expense route gets one write and one read.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class InvoiceDetailsTest extends BookFixtures {

  /**
   * json fills the five %s in order: vendor state code, the second state code, vendor address
   * code, book code and vendor code.
   */
  private static final String ADDRESS = "{'vendorStateCode':'%s','dortavikStateCode':'%s',"
      + "'vendorAddressCode':'%s','bookCode':'%s','vendorCode':'%s'}";

  @Test
  public void j05_billingAddressOfBooksShownAndChanged() {
    long from = freeWeek(ExpenseType.FAUJI, ExpenseType.HOUSEKEEPING);
    long dateId = day(from).toEpochDay();
    activate("/trigger/fauji/contract", contract("C-FJ-000001", ExpenseType.FAUJI, from, 1));
    activate("/trigger/manpower/contract", manpowerContract("C-HK-000001", ExpenseType.HOUSEKEEPING,
        from, 1, "HOUSEKEEPER", 18000));
    // Book codes are joined with |: type prefix, OU, vendor, and the start day as an epoch day;
    // the housekeeping code also carries the role between the OU and the vendor.
    String fauji = "FJ|DELPC1|V-C00003|" + dateId;
    String housekeeping = "HK|BOMPC1|HOUSEKEEPER|V-C00003|" + dateId;

    // made from the vendor's site at the OU: Okhla (Delhi) for the fauji book
    JsonNode address = call(HttpMethod.GET, "/fauji/invoice-details/" + fauji, ExpenseType.FAUJI,
        null).path("response");
    assertEquals("V-C00003:V-C00003-S-0001", address.path("vendorAddressCode").asText());
    assertEquals("IN-DL", address.path("vendorStateCode").asText());
    assertEquals("IN-DL", address.path("dortavikStateCode").asText());

    // billed instead from the vendor's Bhiwandi site, and the housekeeping book from Okhla
    call(HttpMethod.POST, "/fauji/invoice-details", ExpenseType.FAUJI, json(ADDRESS, "IN-MH", "IN-MH",
        "V-C00003:V-C00003-S-0002", fauji, "V-C00003"));
    // The housekeeping address is written through /expense-billing/invoice-details but read back
    // through /housekeeping, so both routes must reach the same stored address.
    call(HttpMethod.POST, "/expense-billing/invoice-details", ExpenseType.HOUSEKEEPING, json(ADDRESS,
        "IN-DL", "IN-MH", "V-C00003:V-C00003-S-0001", housekeeping, "V-C00003"));
    address = call(HttpMethod.GET, "/fauji/invoice-details/" + fauji, ExpenseType.FAUJI, null)
        .path("response");
    assertEquals("V-C00003:V-C00003-S-0002", address.path("vendorAddressCode").asText());
    assertEquals("IN-MH", address.path("vendorStateCode").asText());
    address = call(HttpMethod.GET, "/housekeeping/invoice-details/" + housekeeping,
        ExpenseType.HOUSEKEEPING, null).path("response");
    assertEquals("V-C00003:V-C00003-S-0001", address.path("vendorAddressCode").asText());
    assertEquals("IN-DL", address.path("vendorStateCode").asText());
    assertEquals("IN-MH", address.path("dortavikStateCode").asText());

    // 'MH' without the IN- prefix is refused as a bad format with 400.
    ResponseEntity<String> refused = exchange(ADMIN, HttpMethod.POST, "/fauji/invoice-details",
        ExpenseType.FAUJI, json(ADDRESS, "MH", "IN-MH", "V-C00003:V-C00003-S-0002", fauji, "V-C00003"));
    assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
    assertEquals("Vendor State Code: Invalid format", read(refused.getBody()).path("errorMessage").asText());
    // IN-KA is well formed but does not match site S-0002, whose state the earlier read showed as
    // IN-MH, so the address itself is refused.
    refused = exchange(ADMIN, HttpMethod.POST, "/fauji/invoice-details", ExpenseType.FAUJI,
        json(ADDRESS, "IN-KA", "IN-MH", "V-C00003:V-C00003-S-0002", fauji, "V-C00003"));
    assertEquals("Invalid vendor address", read(refused.getBody()).path("errorMessage").asText());
    // Neither refused call may have changed the stored address.
    assertEquals("V-C00003:V-C00003-S-0002", call(HttpMethod.GET, "/fauji/invoice-details/" + fauji,
        ExpenseType.FAUJI, null).path("response").path("vendorAddressCode").asText());

    String rlh = rlhBook();
    // The rlh routes are called with no expense type.
    call(HttpMethod.POST, "/rlh/invoice-details", null, json(ADDRESS, "IN-KA", "IN-KA",
        "V-D00004:V-D00004-S-0002", rlh, "V-D00004"));
    assertEquals("V-D00004:V-D00004-S-0002", call(HttpMethod.GET, "/rlh/invoice-details/" + rlh, null,
        null).path("response").path("vendorAddressCode").asText());

    JsonNode lease = activateRentContract("C-OR-000001", ExpenseType.OFFICE_RENT, 1);
    // Takes the first book the search returns for the lease's whole effective-to-expiry range.
    String rent = books(ExpenseType.OFFICE_RENT, lease.path("effectiveDate").asLong(),
        lease.path("expiryDate").asLong(), lease.path("code").asText()).path(0).path("expenseBookCode").asText();
    call(HttpMethod.POST, "/office_rent/invoice-details", ExpenseType.OFFICE_RENT, json(ADDRESS, "IN-MH",
        "IN-KA", "V-A00001:V-A00001-S-0001", rent, "V-A00001"));
    address = call(HttpMethod.GET, "/office_rent/invoice-details/" + rent, ExpenseType.OFFICE_RENT, null)
        .path("response");
    assertEquals("V-A00001:V-A00001-S-0001", address.path("vendorAddressCode").asText());
    assertEquals("IN-KA", address.path("dortavikStateCode").asText());
  }
}
