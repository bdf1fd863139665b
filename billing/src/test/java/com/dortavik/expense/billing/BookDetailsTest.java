/*
 * Checks that the book detail endpoints derive the expected figures from activated contracts. It
 * covers an office-rent book's section summary, fixed charges and action log, then the fixed
 * charges of fauji, security and housekeeping books after attendance. It ends with a fuel event,
 * bill and payment, and OU details. The rent book uses its contract's own dates, while the
 * manpower and fuel books share one week that has no earlier books.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.springframework.http.HttpMethod;

public class BookDetailsTest extends BookFixtures {

  @Test
  public void j02_sectionsLedgerFixedChargesFuelDetailsAndOuOfBooks() {
    // an office-rent day: 250000 rent + 15000 maintenance a month, over 31 days
    JsonNode lease = activateRentContract("C-OR-000001", ExpenseType.OFFICE_RENT, 1);
    // The rent book is found by searching the contract's validity window for its code.
    String rentBook = books(ExpenseType.OFFICE_RENT, lease.path("effectiveDate").asLong(),
        lease.path("expiryDate").asLong(), lease.path("code").asText())
        .path(0).path("expenseBookCode").asText();
    JsonNode rows = call(HttpMethod.GET, "/expense-billing/section-summary/" + rentBook,
        ExpenseType.OFFICE_RENT, null).path("response").path("summaryRows");
    assertEquals("RENTAL_CHARGES", rows.path(1).path("sectionName").asText());
    // The section value is the sum of the two fixed charges asserted below: 8064.52 + 483.87 =
    // 8548.39.
    assertEquals("8548.39", rows.path(1).path("sectionValue").asText());
    // asText compares the text exactly, so this expects "0" and not a form such as 0.00.
    assertEquals("0", rows.path(4).path("sectionValue").asText());
    JsonNode fixed = call(HttpMethod.GET, "/office_rent/fixed-charge/" + rentBook,
        ExpenseType.OFFICE_RENT, null).path("response");
    assertAmount("8064.52", fixed.path("rentalCharge"));
    assertAmount("483.87", fixed.path("otherCharges").path(0).path("chargeAmount"));
    JsonNode ledger = call(HttpMethod.GET, "/expense-billing/action-logs/" + rentBook,
        ExpenseType.OFFICE_RENT, null).path("response");
    // The log has a single entry: the move to Ready For Billing, made by the admin whose token
    // triggered the contract.
    assertEquals(1, ledger.size());
    assertEquals("Ready For Billing", ledger.path(0).path("toStateName").asText());
    assertEquals(ADMIN, ledger.path(0).path("createdBy").asText());

    // manpower days: a whole month's attendance earns the monthly rate, fauji adds 8% commission
    long from = freeWeek(ExpenseType.FAUJI, ExpenseType.SECURITY, ExpenseType.HOUSEKEEPING,
        ExpenseType.FUEL);
    int monthDays = day(from).lengthOfMonth();
    activate("/trigger/fauji/contract", contract("C-FJ-000001", ExpenseType.FAUJI, from, 2));
    activate("/trigger/manpower/contract", manpowerContract("C-SC-000001", ExpenseType.SECURITY,
        from, 2, "GUARD", 1000L * monthDays), manpowerContract("C-HK-000001",
        ExpenseType.HOUSEKEEPING, from, 2, "HOUSEKEEPER", 600L * monthDays));
    // The fauji count equals the month's length and is posted on the start day. Security gets 3
    // and housekeeping gets 2 on the same day.
    postAttendance(ExpenseType.FAUJI, "DELPC1", null, from, monthDays);
    postAttendance(ExpenseType.SECURITY, "DELPC1", "GUARD", from, 3);
    postAttendance(ExpenseType.HOUSEKEEPING, "BOMPC1", "HOUSEKEEPER", from, 2);
    // Manpower book codes end with the start's epoch day, matching the keys used in the search.
    int dateId = (int) day(from).toEpochDay();
    String faujiBook = "FJ|DELPC1|V-C00003|" + dateId;
    fixed = call(HttpMethod.GET, "/fauji/fixed-charge/" + faujiBook, ExpenseType.FAUJI, null)
        .path("response");
    assertAmount("720.00", fixed.path("costPerLabour"));
    // The commission of 57.60 is 8% of 720.00, and the section total of 777.60 is their sum.
    assertAmount("57.60", fixed.path("commission"));
    rows = call(HttpMethod.GET, "/expense-billing/section-summary/" + faujiBook, ExpenseType.FAUJI,
        null).path("response").path("summaryRows");
    assertEquals("FAUJI_CHARGES", rows.path(1).path("sectionName").asText());
    assertEquals("777.60", rows.path(1).path("sectionValue").asText());
    // The monthly rate 1000 × monthDays spread over monthDays days is 1000 a day, and 3
    // attendances give 3000.00. Housekeeping works the same way: 600 × 2 = 1200.00.
    assertAmount("3000.00", call(HttpMethod.GET, "/security/fixed-charge/SC|DELPC1|GUARD|V-C00003|"
        + dateId, ExpenseType.SECURITY, null).path("response").path("costPerLabour"));
    assertAmount("1200.00", call(HttpMethod.GET, "/housekeeping/fixed-charge/HK|BOMPC1|HOUSEKEEPER|"
        + "V-C00003|" + dateId, ExpenseType.HOUSEKEEPING, null).path("response").path("costPerLabour"));

    // a fuel bill of 100 l at 95.50 under a slab of 0.50 off a litre, due 15 days after upload
    activate("/trigger/fuel/contract", contract("C-FL-000001", ExpenseType.FUEL, from, 7));
    String bill = newCode("BILL");
    // The current time serves as a tracking id for this run and ties the fuelling event to the
    // bill.
    long tracking = System.currentTimeMillis();
    // The fuelling's pilot quantity of 98 and journey id of 7 reappear on the fuel event read back
    // under the bill id.
    activate("/trigger/fuelling", objectMapper.createObjectNode().put("fuelNodeTrackingId", tracking)
        .put("siteCode", "V-B00002-S-0001").put("pumpCode", "P-1").put("recommendedFuelQty", 100)
        .put("fuelQtyPilot", 98).put("completionTimestamp", from + DAY).put("journeyId", 7));
    activate("/trigger/fuel-bill", objectMapper.createObjectNode().put("billId", bill)
        .put("billNumber", "BN-" + bill).put("siteCode", "V-B00002-S-0001").put("pumpCode", "P-1")
        .put("vehicleNumber", "MH12AB1234").put("status", "APPROVED").put("fuelRate", 95.5)
        .put("billFuelingQty", 100).put("fuelingAmount", 9550).put("billFuelingTimestamp", from + DAY)
        .put("uploadTimestamp", from + 2 * DAY).put("fuelNodeTrackingId", tracking));
    JsonNode event = call(HttpMethod.GET, "/fuel/event/" + bill, ExpenseType.FUEL, null).path("response");
    assertAmount("98", event.path("fuelDetectedPilotQuantity"));
    assertEquals(7, event.path("journeyId").asInt());
    JsonNode fuelBill = call(HttpMethod.GET, "/fuel/bill/" + bill, ExpenseType.FUEL, null).path("response");
    assertEquals("BN-" + bill, fuelBill.path("billNumber").asText());
    // 100 litres at 95.50 less 0.50 a litre gives 100 × 95.00 = 9500.00.
    assertAmount("9500.00", fuelBill.path("discountedAmount"));
    JsonNode payment = call(HttpMethod.GET, "/fuel/payment/" + bill, ExpenseType.FUEL, null)
        .path("response");
    assertEquals("NOT_PAID", payment.path("paymentStatus").path("key").asText());
    // The upload happened at from + 2 days, and 15 days later gives a due date of from + 17 days.
    assertEquals(from + 17 * DAY, payment.path("dueDate").asLong());

    JsonNode ou = call(HttpMethod.GET, "/expense-billing/ou-details/DELPC1", null, null).path("response");
    assertEquals("Delhi Okhla PC", ou.path("ouName").asText());
    assertEquals("ZOOM", ou.path("lineOfBusiness").asText());
  }
}
