/*
 * Integration test of adjustment charges through the HTTP API. It checks the reason lists for each
 * expense type, then posts charges to office rent, manpower and RLH feeder books. Charges are
 * posted one by one, by filter and by CSV upload, and the test then reads back the charges and
 * book amounts. Each step reuses books made by the BookFixtures helpers, so later checks depend on
 * charges posted earlier in the same method. Every expected total is the base amount plus the net
 * of all accepted charges.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.finance.service.imports.ImportJobService;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class AdjustmentChargesTest extends BookFixtures {

  @Autowired
  private ImportJobService importJobService;

  @Test
  public void j04_reasonsViewPostPostByFilterAndUploadOfAdjustments() {
    // Reason keys are sorted before the comparison, so the order in which the service returns them
    // does not matter.
    assertEquals("[ACCOMMODATION, FOODING, INCENTIVE, OTHER_CHARGES, VARAI_MATHADI]",
        sortedKeys(call(HttpMethod.GET, "/expense-billing/adjustment-charge/enum", ExpenseType.FAUJI,
            null).path("response")));
    assertEquals("[ADDITIONAL_GUARD, BOUNCER_CHARGES, EXTRA_DUTY, HANDOVER_CHARGES]",
        sortedKeys(call(HttpMethod.GET, "/expense-billing/adjustment-charge/enum",
            ExpenseType.SECURITY, null).path("response")));

    // three office-rent days of 8548.39 each
    JsonNode lease = activateRentContract("C-OR-000001", ExpenseType.OFFICE_RENT, 3);
    long start = lease.path("effectiveDate").asLong();
    // Books from start to start plus two days cover the three contract days.
    JsonNode days = books(ExpenseType.OFFICE_RENT, start, start + 2 * DAY, lease.path("code").asText());
    String day1 = days.path(0).path("expenseBookCode").asText();
    // Posts two charges on the first day, +1200.50 and -100, which net to 1100.50. Reading them
    // back shows both were kept, with WATER first.
    call(HttpMethod.POST, "/office_rent/adjustment-charge/", ExpenseType.OFFICE_RENT, json("{'bookCode':"
        + "'%s','adjustmentChargeDTOS':[{'reason':'WATER','chargeAmount':1200.50,'remarks':'bill'},"
        + "{'reason':'ELECTRICITY','chargeAmount':-100}]}", day1));
    JsonNode charges = call(HttpMethod.GET, "/office_rent/adjustment-charge/" + day1,
        ExpenseType.OFFICE_RENT, null).path("response").path("adjustmentChargeDTOS");
    assertEquals(2, charges.size());
    assertEquals("WATER", charges.path(0).path("reason").asText());
    assertEquals("bill", charges.path(0).path("remarks").asText());
    // 30 of water spread over the second and third day
    call(HttpMethod.POST, "/office_rent/adjustment-charge/post-filter", ExpenseType.OFFICE_RENT,
        json("{'adjustmentChargeDTO':{'reason':'WATER','chargeAmount':30},'expenseBookFilterDTO':"
            + "{'createdFrom':%d,'createdTo':%d,'contractCodes':['%s']}}", start + DAY, start + 2 * DAY,
            lease.path("code").asText()));
    // The filter window covers only the second and third day, so the 30 is split into 15 for each.
    days = books(ExpenseType.OFFICE_RENT, start, start + 2 * DAY, lease.path("code").asText());
    // Day one is 8548.39 + 1200.50 - 100 = 9648.89. Days two and three are 8548.39 + 15 = 8563.39.
    assertAmount("9648.89", days.path(0).path("preTaxAmount"));
    assertAmount("8563.39", days.path(1).path("preTaxAmount"));
    assertAmount("8563.39", days.path(2).path("preTaxAmount"));
    // A charge of -9000 is larger in size than the day's 8548.39 fixed charge. The raw response is
    // kept so that the 400 status and the message can be checked.
    ResponseEntity<String> refused = exchange(ADMIN, HttpMethod.POST, "/office_rent/adjustment-charge/",
        ExpenseType.OFFICE_RENT, json("{'bookCode':'%s','adjustmentChargeDTOS':[{'reason':'WATER',"
            + "'chargeAmount':-9000}]}", days.path(1).path("expenseBookCode").asText()));
    assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
    assertTrue(refused.getBody(), refused.getBody().contains("exceeds fixed charge 8548.39"));

    // manpower days: fauji of a month's attendance (777.60), three guards (3000) and two housekeepers (1200)
    long from = freeWeek(ExpenseType.FAUJI, ExpenseType.SECURITY, ExpenseType.HOUSEKEEPING);
    // monthDays is the length of the month containing from, and dateId is that day's epoch day
    // number, which ends each book code below.
    int monthDays = day(from).lengthOfMonth();
    long dateId = day(from).toEpochDay();
    activate("/trigger/fauji/contract", contract("C-FJ-000001", ExpenseType.FAUJI, from, 1));
    // The monthly rates are 1000 and 600 times the month's length, so each attendance day is worth
    // 1000 and 600 in any month. Three days at 1000 give 3000, and two days at 600 give 1200.
    activate("/trigger/manpower/contract", manpowerContract("C-SC-000001", ExpenseType.SECURITY,
        from, 1, "GUARD", 1000L * monthDays), manpowerContract("C-HK-000001",
        ExpenseType.HOUSEKEEPING, from, 1, "HOUSEKEEPER", 600L * monthDays));
    postAttendance(ExpenseType.FAUJI, "DELPC1", null, from, monthDays);
    postAttendance(ExpenseType.SECURITY, "DELPC1", "GUARD", from, 3);
    postAttendance(ExpenseType.HOUSEKEEPING, "BOMPC1", "HOUSEKEEPER", from, 2);
    // The book codes are written out by hand from a type prefix, the values passed to
    // postAttendance, a vendor code and dateId. They must match the codes the service creates for
    // that attendance.
    String fauji = "FJ|DELPC1|V-C00003|" + dateId;
    String security = "SC|DELPC1|GUARD|V-C00003|" + dateId;
    String housekeeping = "HK|BOMPC1|HOUSEKEEPER|V-C00003|" + dateId;
    call(HttpMethod.POST, "/fauji/adjustment-charge/", ExpenseType.FAUJI, json("{'bookCode':'%s',"
        + "'adjustmentChargeDTOS':[{'reason':'FOODING','chargeAmount':100}]}", fauji));
    call(HttpMethod.POST, "/security/adjustment-charge/", ExpenseType.SECURITY, json("{'bookCode':"
        + "'%s','adjustmentChargeDTOS':[{'reason':'HANDOVER_CHARGES','chargeAmount':-40}]}", security));
    call(HttpMethod.POST, "/housekeeping/adjustment-charge/", ExpenseType.HOUSEKEEPING, json("{'bookCode':"
        + "'%s','adjustmentChargeDTOS':[{'reason':'OTHER_CHARGES','chargeAmount':200}]}", housekeeping));
    // A second fauji charge goes through the shared /expense-billing endpoint. Together with the
    // earlier 100, it adds 102.40 to the fauji book.
    call(HttpMethod.POST, "/expense-billing/adjustment-charge/", ExpenseType.FAUJI, json("{'bookCode':"
        + "'%s','adjustmentChargeDTOS':[{'reason':'OTHER_CHARGES','chargeAmount':2.40}]}", fauji));
    // an upload: the second row's zero charge is refused
    ResponseEntity<String> uploaded = upload(ADMIN, "EXPENSE_OTHER_ADJUSTMENT_UPLOAD",
        ExpenseType.SECURITY, null, "adjustments.csv", "Book Code,Adjustment Reason,Adjustment Charge,"
            + "Remarks\n" + security + ",Extra Duty,250.50,night shift\n" + security + ",Bouncer Charges,0,\n");
    // One row is accepted and one refused, which gives PARTIAL_SUCCESS. The CSV names reasons by
    // display text, such as Extra Duty.
    JsonNode importLog = read(uploaded.getBody()).path("response");
    assertEquals("PARTIAL_SUCCESS", importLog.path("status").asText());
    // The refusal text is in a separate error log, fetched by the key returned in the import log
    // and read as UTF-8.
    String errors = new String(importJobService.getImportLogFile(
        importLog.path("errorLogS3Key").asText()).getBody(), StandardCharsets.UTF_8);
    assertTrue(errors, errors.contains("Adjustment charges should not be zero"));

    // a line-haul book: its warehouse adjustment is an additional charge
    String rlh = rlhBook();
    assertEquals("[CWH_ADJUSTMENT, OTHER_CHARGES]", sortedKeys(call(HttpMethod.GET,
        "/expense-billing/adjustment-charge/enum", ExpenseType.RLH_FEEDER, null).path("response")));
    // This RLH charge is posted with no expense type argument. Its -500 is what the summary row
    // below must show.
    call(HttpMethod.POST, "/rlh/adjustment-charge", null, json("{'bookCode':'%s','adjustmentChargeDTOS':"
        + "[{'reason':'CWH_ADJUSTMENT','chargeAmount':-500,'remarks':'warehouse'}]}", rlh));
    JsonNode rows = call(HttpMethod.GET, "/expense-billing/section-summary/" + rlh,
        ExpenseType.RLH_FEEDER, null).path("response").path("summaryRows");
    // Index 4 is the fifth section row, so adding or reordering summary sections ahead of it
    // breaks this check.
    assertEquals("ADDITIONAL_CHARGES", rows.path(4).path("sectionName").asText());
    assertEquals("-500.00", rows.path(4).path("sectionValue").asText());

    // The fauji book now holds both charges: 777.60 + 100 + 2.40 = 880.00.
    charges = call(HttpMethod.GET, "/fauji/adjustment-charge/" + fauji, ExpenseType.FAUJI, null)
        .path("response").path("adjustmentChargeDTOS");
    assertEquals(2, charges.size());
    assertEquals("Fooding", charges.path(0).path("reasonDisplayText").asText());
    assertAmount("880.00", book(ExpenseType.FAUJI, fauji).path("preTaxAmount"));
    // Security keeps the handover -40 at index 0 and the uploaded extra duty at index 1. The
    // refused zero row added nothing, so the total is 3000 - 40 + 250.50 = 3210.50.
    charges = call(HttpMethod.GET, "/security/adjustment-charge/" + security, ExpenseType.SECURITY,
        null).path("response").path("adjustmentChargeDTOS");
    assertEquals(2, charges.size());
    assertEquals("EXTRA_DUTY", charges.path(1).path("reason").asText());
    assertEquals("night shift", charges.path(1).path("remarks").asText());
    assertAmount("3210.50", book(ExpenseType.SECURITY, security).path("preTaxAmount"));
    // Housekeeping is 1200 + 200 = 1400.00.
    charges = call(HttpMethod.GET, "/housekeeping/adjustment-charge/" + housekeeping,
        ExpenseType.HOUSEKEEPING, null).path("response").path("adjustmentChargeDTOS");
    assertAmount("200", charges.path(0).path("chargeAmount"));
    assertAmount("1400.00", book(ExpenseType.HOUSEKEEPING, housekeeping).path("preTaxAmount"));
  }

  /**
   * Collects the field names of a JSON object into a TreeSet, which gives alphabetical order and
   * the [A, B] text used by the expected strings. Values are ignored.
   */
  private static String sortedKeys(JsonNode map) {
    Set<String> keys = new TreeSet<>();
    map.fieldNames().forEachRemaining(keys::add);
    return keys.toString();
  }
}
