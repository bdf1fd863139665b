/*
 * Checks the change logs kept for daily books, read back by book code and by log id. A Fauji book
 * gets an attendance correction and a fooding adjustment, and the test checks the two logs, their
 * detail rows and their component rows. A security contract is then re-activated with a doubled
 * guard rate, and the test expects the already-priced days to be re-priced and logged. Log ids are
 * read straight from the change_log table to query one log by id.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.Test;
import org.springframework.http.HttpMethod;

public class ChangeLogsTest extends BookFixtures {

  @Test
  public void j03_changeLogsOfABookAndByTheirIds() {
    // Both expense types are passed, so the same week serves the Fauji book and the security book
    // below.
    long from = freeWeek(ExpenseType.FAUJI, ExpenseType.SECURITY);
    int monthDays = day(from).lengthOfMonth();
    activate("/trigger/fauji/contract", contract("C-FJ-000001", ExpenseType.FAUJI, from, 1));
    // A book code joins expense prefix, OU, vendor and the epoch day of its date with "|". This
    // must match what the service builds, or the lookups below find nothing.
    String book = "FJ|DELPC1|V-C00003|" + day(from).toEpochDay();
    // a month's attendance (720.00 + 8%), corrected to twice as many, then a fooding charge
    postAttendance(ExpenseType.FAUJI, "DELPC1", null, from, monthDays);
    // The first posting sets attendance and creates no change log, because only two logs are
    // expected below. The second posting doubles it and is logged. Its old value is monthDays,
    // e.g. "30.00" in a 30-day month.
    postAttendance(ExpenseType.FAUJI, "DELPC1", null, from, 2 * monthDays);
    call(HttpMethod.POST, "/fauji/adjustment-charge/", ExpenseType.FAUJI, json("{'bookCode':'%s',"
        + "'adjustmentChargeDTOS':[{'reason':'FOODING','chargeAmount':100,'remarks':'tea'}]}", book));

    JsonNode logs = call(HttpMethod.GET, "/expense-billing/change-logs/" + book, ExpenseType.FAUJI,
        null).path("response");
    assertEquals(2, logs.size());
    JsonNode attendance = logs.path(0);
    // 720.00 of daily labour cost plus 8% gives 777.60.
    assertAmount("777.60", attendance.path("changeAmount"));
    assertEquals("Attendance", attendance.path("changeLogDetailDTOs").path(0).path("fieldName").asText());
    assertEquals(monthDays + ".00", attendance.path("changeLogDetailDTOs").path(0).path("fieldOld").asText());
    assertEquals("DAILY_LABOUR_COST", attendance.path("changeLogComponentDTOS").path(0).path("chargeType").asText());
    assertAmount("720.00", attendance.path("changeLogComponentDTOS").path(0).path("changeAmount"));
    JsonNode fooding = logs.path(1);
    assertEquals("Fooding (Adjustment Charge)",
        fooding.path("changeLogDetailDTOs").path(0).path("fieldName").asText());
    assertEquals("100", fooding.path("changeLogDetailDTOs").path(0).path("fieldNew").asText());
    // An adjustment charge's component is expected to be flagged as not fixed.
    assertEquals(false, fooding.path("changeLogComponentDTOS").path(0).path("isFixedCharge").asBoolean());

    // a guard's rate doubled by a revision of the contract: the day re-priced and logged
    ObjectNode security = manpowerContract("C-SC-000001", ExpenseType.SECURITY, from, 1, "GUARD",
        1000L * monthDays);
    // The monthly guard charge is 1000 × monthDays, so a day costs 1000. Three days of attendance
    // price the book at 3000.
    activate("/trigger/manpower/contract", security);
    postAttendance(ExpenseType.SECURITY, "DELPC1", "GUARD", from, 3);
    ((ObjectNode) security.path("manpowerCommercials").path(0).path("manpowerServicesCharges").path(0))
        .put("chargeAmount", 2000L * monthDays);
    // The same ObjectNode is re-sent with the monthly charge doubled. The code is unchanged, which
    // is why fieldOld is compared with it.
    activate("/trigger/manpower/contract", security);
    String guards = "SC|DELPC1|GUARD|V-C00003|" + day(from).toEpochDay();
    JsonNode revision = call(HttpMethod.GET, "/expense-billing/change-logs/" + guards,
        ExpenseType.SECURITY, null).path("response").path(0);
    // Three days at 2000 instead of 1000: the book rises from 3000 to 6000, and the log records
    // the 3000 difference.
    assertAmount("3000.00", revision.path("changeAmount"));
    assertEquals(security.path("code").asText(),
        revision.path("changeLogDetailDTOs").path(0).path("fieldOld").asText());
    assertAmount("6000.00", book(ExpenseType.SECURITY, guards).path("preTaxAmount"));

    // Ordered by id, the Fauji book's logs are the attendance correction then the fooding charge,
    // so index 1 is the fooding log of 100.
    List<Long> ids = jdbcTemplate.queryForList(
        "select id from change_log where book_code = ? order by id", Long.class, book);
    // This lookup is sent with no expense type. The log's own expenseType is still expected to be
    // FAUJI.
    JsonNode byId = call(HttpMethod.GET, "/expense-billing/change-logs/?change-log=" + ids.get(1),
        null, null).path("response");
    assertEquals(1, byId.size());
    assertEquals(book, byId.path(0).path("bookCode").asText());
    assertEquals("FAUJI", byId.path(0).path("expenseType").asText());
    assertAmount("100", byId.path(0).path("changeAmount"));
  }
}
