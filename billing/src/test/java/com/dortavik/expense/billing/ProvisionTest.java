/*
 * Checks month-end provisions for fauji, office rent and fuel, and how billing approvals reverse
 * them. The test activates a fauji contract and posts a month's attendance. It uploads one manual
 * provision row per type twice to see the repeat refused. It then triggers month-end provisioning
 * and compares each provision line's closing balance with the expected amount. Finally it approves
 * the earlier month's fauji book, checks this month's reversed amount, and posts a change log
 * through the bulk route to check it adds nothing more; line() looks provision lines up by type,
 * month and reference.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.finance.service.imports.ImportJobService;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

public class ProvisionTest extends BookFixtures {

  /**
   * Dates in every upload row use this pattern.
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

  @Autowired
  private ImportJobService importJobService;

  @Test
  public void j14_j15_provisionsBookedByApprovalMonthEndAndUploadsAndReported() {
    long from = freeMonth(ExpenseType.FAUJI, ExpenseType.OFFICE_RENT, ExpenseType.FUEL);
    LocalDate first = day(from);
    int monthDays = first.lengthOfMonth();
    ObjectNode fauji = contract("C-FJ-000001", ExpenseType.FAUJI, from, 2);
    activate("/trigger/fauji/contract", fauji);
    // Fauji book code: type, OU, vendor and the month's first day as an epoch day.
    String book = "FJ|DELPC1|V-C00003|" + first.toEpochDay();
    postAttendance(ExpenseType.FAUJI, "DELPC1", null, from, monthDays);

    // manual provisions: the second fauji day at a month's attendance, an office lease that ended on
    // the 6th but is held until the 20th (14 days of 250000 a month), a fuel bill not yet in the books;
    // the repeated rows are refused
    String faujiRow = fauji.path("code").asText() + ",DELPC1,FAUJI,," + first.plusDays(1).format(DATE)
        + "," + monthDays + "\n";
    // Each file repeats one row, so assertRefused expects one stored row and one row refused with
    // the given reason.
    assertRefused(uploadRows("FAUJI_MANPOWER_PROVISION", null, "contract,ou,expense,service,"
        + "date(dd-MM-yyyy),attendance\n" + faujiRow + faujiRow), "Already entered manual details");
    ObjectNode lease = contract("C-OR-000001", ExpenseType.OFFICE_RENT, from, 5);
    ((ObjectNode) lease.path("rentContractCommercialDTO")).put("escalationApplicable", false);
    call(HttpMethod.POST, "/trigger/contract", null, lease);
    String leaseRow = lease.path("code").asText() + "," + first.plusDays(18).format(DATE) + "\n";
    // The rent upload passes from + DAY / 2 as its extra parameter, a time inside the month's
    // first day.
    assertRefused(uploadRows("RENT_PROVISION", String.valueOf(from + DAY / 2), "contract,"
        + "possession-end-date(dd-MM-yyyy)\n" + leaseRow + leaseRow), "Contract already provisioned");
    activate("/trigger/fuel/contract", contract("C-FL-000001", ExpenseType.FUEL, from, 7));
    String fuelRow = "V-B00002-S-0001,HPCL," + newCode("BILL") + ",MH12AB1234,95.5,100,9550,"
        + first.plusDays(1).format(DATE) + "," + first.plusDays(2).format(DATE) + ",PENDING_AUTO_APPROVAL\n";
    assertRefused(uploadRows("FUEL_PROVISION", null, "site code,pump type,bill number,vehicle,"
        + "fuel rate,quantity,fueling amount,fueling date,bill upload date,status\n" + fuelRow + fuelRow),
        "Already entered manual details for this bill");

    // month end: the unbilled fauji books at Okhla up to the month's end, as the books' summary shows
    call(HttpMethod.GET, "/trigger/provision-books?timestamp=" + from, ExpenseType.FAUJI, null);
    // Sums the summary up to the month's last millisecond: the first day of the next month less
    // one.
    JsonNode summary = call(HttpMethod.POST, "/expense-billing/summary", ExpenseType.FAUJI, json(
        "{'createdFrom':0,'createdTo':%d,'ouCode':'DELPC1'}", millis(first.withDayOfMonth(1).plusMonths(1)) - 1))
        .path("response");
    BigDecimal unbilled = BigDecimal.ZERO;
    // Only these three statuses are added up as unbilled.
    for (String status : new String[] {"DATA_MISSING", "READY_FOR_BILLING", "BILLING_IN_PROGRESS"}) {
      unbilled = unbilled.add(summary.path(status).path("amount").decimalValue());
    }
    assertTrue(unbilled.compareTo(new BigDecimal("777.60")) >= 0);

    assertAmount(unbilled.add(new BigDecimal("777.60")).toPlainString(),
        line(from, ExpenseType.FAUJI, "DELPC1").path("closingBalance"));
    // Expected rent is 250000 × 14 spread over the month's days, rounded half up to 2 places; for
    // a 30-day month, 3500000 / 30 gives 116666.67.
    assertAmount(new BigDecimal(250000 * 14).divide(BigDecimal.valueOf(monthDays), 2, RoundingMode.HALF_UP)
        .toPlainString(), line(from, ExpenseType.OFFICE_RENT, "BOMPC1").path("closingBalance"));
    assertAmount("9550", line(from, ExpenseType.FUEL, "V-B00002-S-0001").path("closingBalance"));

    // approval of the earlier month's book reverses it in this month's provision; a change log of
    // this month is not provisioned again
    long now = System.currentTimeMillis();
    // line() gives 0 when this month has no fauji line yet, so the value before approval still
    // reads as a number.
    BigDecimal reversed = line(now, ExpenseType.FAUJI, "DELPC1").path("reversedAmount").decimalValue();
    call(HttpMethod.POST, "/estimate/provision", ExpenseType.FAUJI, json("{'%s':777.60}", book));
    assertAmount(reversed.add(new BigDecimal("777.60")).toPlainString(),
        line(now, ExpenseType.FAUJI, "DELPC1").path("reversedAmount"));
    // Posting twice the attendance changes the book, and the newest change_log id for it is taken
    // below.
    postAttendance(ExpenseType.FAUJI, "DELPC1", null, from, 2 * monthDays);
    Long changeLog = jdbcTemplate.queryForObject(
        "select max(id) from change_log where book_code = ?", Long.class, book);
    call(HttpMethod.POST, "/estimate/provision/bulk", null, json("[{'expenseType':'FAUJI','bookCode':"
        + "'%s','changeLogId':%d,'totalAmount':777.60}]", book, changeLog));
    // The value is unchanged from after the approval: the bulk row for this month's change log
    // adds nothing to the reversal.
    assertAmount(reversed.add(new BigDecimal("777.60")).toPlainString(),
        line(now, ExpenseType.FAUJI, "DELPC1").path("reversedAmount"));
  }

  /**
   * Uploads the text as importType.csv with the admin user and returns the import log.
   */
  private JsonNode uploadRows(String importType, String additionalParam, String file) {
    return read(upload(ADMIN, importType, null, additionalParam, importType + ".csv", file).getBody())
        .path("response");
  }

  /**
   * Expects exactly one stored row and one failed row, then fetches the error log by errorLogS3Key
   * and checks that the reason appears in it as UTF-8 text.
   */
  private void assertRefused(JsonNode importLog, String reason) {
    assertEquals(importLog.toString(), 1, importLog.path("successRows").asInt());
    assertEquals(importLog.toString(), 1, importLog.path("failedRows").asInt());
    String errors = new String(importJobService.getImportLogFile(
        importLog.path("errorLogS3Key").asText()).getBody(), StandardCharsets.UTF_8);
    assertTrue(errors, errors.contains(reason));
  }

  /**
   * Scans the first 100 provision lines of the month for the expense type and returns the one
   * whose reference matches; if none does, it returns a node holding only reversedAmount 0.
   */
  private JsonNode line(long month, ExpenseType expense, String reference) {
    JsonNode lines = call(HttpMethod.POST, "/provision/filter?page=1&size=100", null, json(
        "{'expenseTypes':['%s'],'dateRange':%d}", expense, month)).path("content");
    for (JsonNode line : lines) {
      if (reference.equals(line.path("reference").asText())) {
        return line;
      }
    }
    return objectMapper.createObjectNode().put("reversedAmount", 0);
  }
}
