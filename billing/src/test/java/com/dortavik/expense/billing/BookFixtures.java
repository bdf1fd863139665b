/*
 * Adds fixtures for tests that create books. These cover day conversions in Asia/Kolkata time, a
 * search for a week or month with no existing books, and contract bodies copied from the outside
 * service with the test's dates. They also cover activation and attendance posts, book search, and
 * an RLH book read back from the database. Amounts are compared numerically, so differences in
 * scale do not matter.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;

import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class BookFixtures extends BillingTestBase {

  protected static final ZoneId IST = ZoneId.of("Asia/Kolkata");
  protected static final long DAY = 86_400_000L;

  @Autowired
  protected JdbcTemplate jdbcTemplate;

  /**
   * Gives midnight of the day in Asia/Kolkata as epoch millis. day() is its inverse, so
   * day(millis(d)) equals d.
   */
  protected static long millis(LocalDate day) {
    return day.atStartOfDay(IST).toInstant().toEpochMilli();
  }

  protected static LocalDate day(long millis) {
    return Instant.ofEpochMilli(millis).atZone(IST).toLocalDate();
  }

  protected long freeWeek(ExpenseType... types) {
    return free(false, types);
  }

  protected long freeMonth(ExpenseType... types) {
    return free(true, types);
  }

  /**
   * Scans 1800 candidate starts, three per month (days 2, 9 and 16) for 50 years, beginning at a
   * slot taken from RUN and wrapping around. For example, slot 4 is day 9 of the second month. A
   * week is checked from its start through start + 6 days. A month uses only day-2 slots and is
   * checked from its first day to its last. Either way the return value is the slot's own start,
   * and the method throws if every slot already has books of a given type.
   */
  private long free(boolean wholeMonth, ExpenseType... types) {
    int slots = 50 * 12 * 3;
    int slot = (int) (Long.parseLong(RUN, 36) % slots);
    for (int tried = 0; tried < slots; tried++, slot = (slot + 1) % slots) {
      LocalDate start = LocalDate.of(1975, 1, 2).plusMonths(slot / 3).plusDays(7 * (slot % 3));
      if (wholeMonth && slot % 3 != 0) {
        continue;
      }
      long from = wholeMonth ? millis(start.withDayOfMonth(1)) : millis(start);
      long to = wholeMonth ? millis(start.withDayOfMonth(start.lengthOfMonth())) : from + 6 * DAY;
      boolean free = true;
      for (ExpenseType type : types) {
        free &= books(type, from, to, null).size() == 0;
      }
      if (free) {
        return millis(start);
      }
    }
    throw new IllegalStateException("No free week left");
  }

  /**
   * Copies the contract viewed under the given code, with a fresh code and reference. It takes
   * effect at from and expires one millisecond before from plus days.
   */
  protected ObjectNode contract(String standInCode, ExpenseType expense, long from, int days) {
    ObjectNode contract = (ObjectNode) outside("/contract/view/" + standInCode, expense);
    contract.put("code", newCode(standInCode));
    contract.put("reference", newCode("REF"));
    contract.put("effectiveDate", from);
    contract.put("expiryDate", from + days * DAY - 1);
    return contract;
  }

  protected ObjectNode manpowerContract(String standInCode, ExpenseType expense, long from, int days,
      String chargeType, long monthly) {
    ObjectNode contract = contract(standInCode, expense, from, days);
    // putArray replaces each commercial's charges with a single entry holding the given type and
    // monthly amount.
    for (JsonNode commercial : contract.path("manpowerCommercials")) {
      ((ObjectNode) commercial).putArray("manpowerServicesCharges").addObject()
          .put("chargeType", chargeType).put("chargeAmount", monthly);
    }
    return contract;
  }

  protected void activate(String triggerPath, JsonNode... contracts) {
    ArrayNode list = objectMapper.createArrayNode();
    for (JsonNode contract : contracts) {
      list.add(contract);
    }
    // All contracts go into one JSON array, so several contracts of a kind are triggered by a
    // single request.
    call(HttpMethod.POST, triggerPath, null, list.toString());
  }

  /**
   * Returns the first page of up to 100 books created between from and to, optionally limited to
   * one contract code.
   */
  protected JsonNode books(ExpenseType expense, long from, long to, String contractCode) {
    ObjectNode filter = objectMapper.createObjectNode().put("createdFrom", from).put("createdTo", to);
    if (contractCode != null) {
      filter.putArray("contractCodes").add(contractCode);
    }
    return call(HttpMethod.POST, "/expense-billing/search?page=1&size=100", expense,
        filter.toString()).path("content");
  }

  /**
   * Searches for the code over a window from epoch zero to ten years ahead. If nothing matches,
   * path(0) gives a missing node.
   */
  protected JsonNode book(ExpenseType expense, String code) {
    ObjectNode filter = objectMapper.createObjectNode().put("createdFrom", 0L)
        .put("createdTo", System.currentTimeMillis() + 3650 * DAY);
    filter.putArray("expenseBookCodes").add(code);
    return call(HttpMethod.POST, "/expense-billing/search", expense, filter.toString())
        .path("content").path(0);
  }

  /**
   * Posts one day's count. A null chargeType is written as JSON null, which is how the fauji calls
   * send it.
   */
  protected void postAttendance(ExpenseType expense, String ou, String chargeType, long day,
      long attendance) {
    ObjectNode body = objectMapper.createObjectNode().put("vendorCode", "V-C00003")
        .put("ouCode", ou).put("month", day).put("inputType", "ATTENDANCE")
        .put("chargeType", chargeType);
    body.putArray("monthlyAttendance").addObject().put("date", day).put("attendance", attendance);
    call(HttpMethod.POST, "/attendance?expense-type=" + expense, null, body.toString());
  }

  protected String rlhBook() {
    // Trip ids are taken from the clock and fall between 7,000,000,000 and 7,999,999,999. The trip
    // started 30 days ago and lasted one day.
    long trip = 7_000_000_000L + System.currentTimeMillis() % 1_000_000_000L;
    long start = System.currentTimeMillis() - 30 * DAY;
    call(HttpMethod.POST, "/rlh", null, json("{'tripId':%d,'activityType':'THC','expenseType':"
        + "'RLH_FEEDER','vendorType':'COMPASS','vendorCode':'V-D00004','bookType':'CONTRACTED',"
        + "'rlhVehicleType':'32 FT Multi Axle','vehicleNumber':'MH04AB1234','originOuCode':'BOMPC1',"
        + "'touchPointOuCodes':['PNQPC1'],'destinationOuCode':'BLRPC1','tripStartTimestamp':%d,"
        + "'tripEndTimestamp':%d,'ouPcKm':980,'thcKm':1000,'cnotes':[]}", trip, start, start + DAY));
    // queryForObject needs exactly one row for the trip id and fails otherwise.
    return jdbcTemplate.queryForObject("select code from rlh_feeder_book where trip_id = ?",
        String.class, trip);
  }

  protected static void assertAmount(String expected, JsonNode actual) {
    // compareTo ignores scale, so "3000.00" matches 3000; the failure message shows the actual
    // JSON.
    assertEquals(actual.toString(), 0, new BigDecimal(expected).compareTo(actual.decimalValue()));
  }
}
