/*
 * Runs the scheduled book jobs directly through their beans and checks the books they leave. j24
 * activates fauji, security and housekeeping contracts valid for today only and calls
 * BookCreator.generateBooks. It then checks the day's books by composite codes that end in today's
 * epoch day, and finally sends the contracts again as DISCARDED. j25 checks that
 * RentBookTask.extendBooksForAllActiveContracts fills an equipment lease with one book per day up
 * to the end of the sixth month ahead.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.billing.schedule.BookCreator;
import com.dortavik.expense.billing.schedule.RentBookTask;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class ScheduledBookTasksTest extends BookFixtures {

  @Autowired
  private BookCreator bookCreator;

  @Autowired
  private RentBookTask rentBookTask;

  @Test
  public void j24_todaysManpowerBooksMadeWhileTheServiceLasts() {
    LocalDate today = LocalDate.now(IST);
    // Book codes end in this epoch-day number, not in millis, so each code below is built from it.
    long todayId = today.toEpochDay();
    // in force today only; the Okhla fauji service ended yesterday
    ObjectNode fauji = contract("C-FJ-000001", ExpenseType.FAUJI, millis(today), 1);
    ((ObjectNode) fauji.path("faujiCommercials").path(0)).put("serviceEndDate", millis(today) - DAY);
    ObjectNode security = manpowerContract("C-SC-000001", ExpenseType.SECURITY, millis(today), 1,
        "GUARD", 31000);
    ObjectNode housekeeping = manpowerContract("C-HK-000001", ExpenseType.HOUSEKEEPING, millis(today),
        1, "HOUSEKEEPER", 18000);
    activate("/trigger/fauji/contract", fauji);
    activate("/trigger/manpower/contract", security, housekeeping);

    bookCreator.generateBooks();
    assertEquals("DATA_MISSING", book(ExpenseType.FAUJI, "FJ|BOMPC1|V-C00003|" + todayId)
        .path("status").asText());
    assertTrue(book(ExpenseType.FAUJI, "FJ|DELPC1|V-C00003|" + todayId).isMissingNode());
    assertEquals("GUARD", book(ExpenseType.SECURITY, "SC|DELPC1|GUARD|V-C00003|" + todayId)
        .path("chargeType").asText());
    assertEquals("HOUSEKEEPER", book(ExpenseType.HOUSEKEEPING, "HK|BOMPC1|HOUSEKEEPER|V-C00003|"
        + todayId).path("chargeType").asText());

    // Running the manpower book creation for today again through the trigger must not duplicate
    // the security book: its code must still appear exactly once.
    call(HttpMethod.GET, "/trigger/manpower-book-create?dateId=" + todayId, null, null);
    assertEquals(1, books(ExpenseType.SECURITY, millis(today), millis(today), null)
        .findValuesAsText("expenseBookCode").stream()
        .filter(code -> code.equals("SC|DELPC1|GUARD|V-C00003|" + todayId)).count());
    // The same trigger is refused for a VIEWER.
    assertEquals(HttpStatus.UNAUTHORIZED, exchange(VIEWER, HttpMethod.GET,
        "/trigger/manpower-book-create?dateId=" + todayId, null, null).getStatusCode());

    // Each contract is sent again with status DISCARDED through the same trigger that activated
    // it.
    for (ObjectNode contract : new ObjectNode[] {fauji, security, housekeeping}) {
      contract.put("status", "DISCARDED");
    }
    activate("/trigger/fauji/contract", fauji);
    activate("/trigger/manpower/contract", security, housekeeping);
  }

  @Test
  public void j25_rentBooksKeptSixMonthsAhead() {
    // an equipment lease from two days ago for two years: books up to the end of the sixth month ahead
    LocalDate today = LocalDate.now(IST);
    // The first of the current month, plus six months, minus one day: from any day in month M this
    // is the last day of month M + 5.
    LocalDate last = today.withDayOfMonth(1).plusMonths(6).minusDays(1);
    ObjectNode lease = contract("C-OR-000001", ExpenseType.OFFICE_RENT, millis(today.minusDays(2)), 730);
    lease.put("expenseType", "EQUIPMENT_RENT");
    call(HttpMethod.POST, "/trigger/contract", null, lease);
    // An inclusive count from the lease start two days ago to last. For example, epoch days 10 to
    // 15 give 15 - 10 + 1 = 6 books.
    long days = last.toEpochDay() - today.minusDays(2).toEpochDay() + 1;

    rentBookTask.extendBooksForAllActiveContracts();
    // Page size 1 is enough because only totalElements is read; the range runs two years ahead, so
    // every extended book is counted.
    JsonNode books = call(HttpMethod.POST, "/expense-billing/search?page=1&size=1", ExpenseType.EQUIPMENT_RENT,
        json("{'createdFrom':%d,'createdTo':%d,'contractCodes':['%s']}", millis(today.minusDays(2)),
            millis(today.plusYears(2)), lease.path("code").asText()));
    assertEquals(days, books.path("totalElements").asLong());
    String lastBook = "ER|" + lease.path("reference").asText() + "|V-A00001|" + last.toEpochDay();
    assertEquals(lastBook, book(ExpenseType.EQUIPMENT_RENT, lastBook).path("expenseBookCode").asText());
    // No book exists for the day after last, which shows the extension stopped at that month's
    // end.
    assertTrue(book(ExpenseType.EQUIPMENT_RENT, "ER|" + lease.path("reference").asText() + "|V-A00001|"
        + last.plusDays(1).toEpochDay()).isMissingNode());
  }
}
