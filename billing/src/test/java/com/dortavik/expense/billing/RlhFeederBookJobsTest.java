/*
 * Exercises the RLH feeder book API end to end. Trips are posted to /rlh and their book codes are
 * read back from the rlh_feeder_book table. Edits, tags and batch runs are then checked through
 * the search, section and summary endpoints, the entity_action_ledger table and ScheduleTask
 * documents in MongoDB. Each test starts ten, twelve or fourteen days back and offsets its trips
 * by a few seconds, so its books fall within WINDOW of its own start and the book helper can find
 * them by code.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

public class RlhFeederBookJobsTest extends BillingTestBase {

  /**
   * Milliseconds in a day, used to move each test's start into the past.
   */
  private static final long DAY = 86_400_000L;
  /**
   * Ten seconds: every trip in a test starts within 3,000 ms of start, so a search over start to
   * start + WINDOW finds all of them.
   */
  private static final long WINDOW = 10_000L;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @Autowired
  private MongoTemplate mongoTemplate;

  @Value("${expense.billing.internal.event.topic}")
  private String internalTopic;

  @Test
  public void j10_spotPriceStatusTripKmBookTypeAndVendorTag() throws Exception {
    long start = System.currentTimeMillis() - 10 * DAY;
    String market = "Ravi Roadways " + RUN;
    // A BLRPC1 destination gets PNQPC1 as its touch point in the trip helper; the trip is 1000 km.
    String contracted = create(trip(start + 1_000, "COMPASS", "32 FT Multi Axle", "BLRPC1", 1000)
        .put("bookType", "CONTRACTED"));
    String spot = create(trip(start + 2_000, "MARKET", "14 FT LCV", "DELPC1", 1420)
        .put("bookType", "SPOT").put("spotPrice", 45000).put("marketVendorName", market));

    // The current km in the body must match the stored thcKm of 1000. The change to 1200 is read
    // back and is logged in the ledger with from-state 1000 and to-state 1200.
    call(HttpMethod.PUT, "/rlh/thc-km/" + contracted, null, read("{\"currentKm\":1000,\"updatedKm\":1200}"));
    assertEquals(0, new BigDecimal("1200").compareTo(call(HttpMethod.GET, "/rlh/section/THC_DETAILS/"
        + contracted, null, null).path("response").path("thcKm").decimalValue()));
    assertEquals("1000>1200", jdbcTemplate.queryForObject("select concat(from_state_code, '>', "
        + "to_state_code) from entity_action_ledger where entity_code = ? and entity_type = "
        + "'RLH_FEEDER_BOOK_RECORDED_KM'", String.class, contracted));
    // This edit still claims 1000 as the current km while 1200 is stored, so it is refused.
    ResponseEntity<String> refused = exchange(ADMIN, HttpMethod.PUT, "/rlh/thc-km/" + contracted, null,
        read("{\"currentKm\":1000,\"updatedKm\":1300}"));
    assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
    assertTrue(refused.getBody().contains("Current km mismatch"));

    // After the spot trip is rejected, changing its price from 45000 to 47000 returns it as
    // APPROVED with the new amount.
    assertEquals("REJECTED", call(HttpMethod.PUT, "/rlh/spot-status/" + spot, null,
        read("{\"spotStatus\":\"REJECTED\",\"reason\":\"above market\"}")).path("response")
        .path("spotStatus").asText());
    JsonNode price = call(HttpMethod.PUT, "/rlh/spot-price/" + spot, null,
        read("{\"currentSpotPrice\":45000,\"updatedSpotPrice\":47000}")).path("response");
    assertEquals("APPROVED", price.path("spotStatus").asText());
    assertEquals(0, new BigDecimal("47000").compareTo(price.path("amount").decimalValue()));

    // Switching the contracted book to SPOT at 70000 sets both its bookType and its pre-tax
    // amount.
    call(HttpMethod.POST, "/rlh/book-type/" + contracted, null,
        read("{\"bookType\":\"SPOT\",\"spotPrice\":70000}"));
    JsonNode book = book(start, "COMPASS", contracted);
    assertEquals("SPOT", book.path("bookType").asText());
    assertEquals(0, new BigDecimal("70000").compareTo(book.path("preTaxAmount").decimalValue()));
    // with a spot trip still to approve, the window's books are summed a line per status
    create(trip(start + 3_000, "COMPASS", "14 FT LCV", "DELPC1", 1420).put("bookType", "SPOT")
        .put("spotPrice", 45000));
    // The summary is keyed by status. READY_FOR_BILLING holds 70000 from the converted book and
    // DATA_MISSING holds 45000 from the new unapproved trip. The earlier spot trip has vendorType
    // MARKET, so the COMPASS filter leaves it out.
    JsonNode summary = call(HttpMethod.POST, "/expense-billing/summary", ExpenseType.RLH_FEEDER, json(
        "{'createdFrom':%d,'createdTo':%d,'vendorType':'COMPASS'}", start, start + WINDOW)).path("response");
    assertEquals(0, new BigDecimal("70000").compareTo(summary.path("READY_FOR_BILLING").path("amount")
        .decimalValue()));
    assertEquals(0, new BigDecimal("45000").compareTo(summary.path("DATA_MISSING").path("amount")
        .decimalValue()));

    // RUN is part of the market vendor name, so contains() finds the vendor created in this run.
    List<String> marketVendors = objectMapper.convertValue(call(HttpMethod.GET, "/rlh/market-vendor",
        null, null).path("response"), List.class);
    assertTrue(marketVendors.contains(market));
    // Tagging the market vendor to V-D00004 makes its book show up in the COMPASS search, carrying
    // that vendor code.
    call(HttpMethod.POST, "/rlh/vendor-tag", null,
        read(json("{'marketVendorName':'%s','compassVendorCode':'V-D00004'}", market)));
    assertEquals("V-D00004", book(start, "COMPASS", spot).path("vendorCode").asText());
    // and its books are offered to the vendor's contract in force (by the km of the 14 FT vehicle)
    await("the tag of the vendor's book", () -> "C-RF-000001"
        .equals(book(start, "COMPASS", spot).path("contractCode").asText()));
  }

  @Test
  public void j20_contractTagAndUntag() throws Exception {
    long start = System.currentTimeMillis() - 12 * DAY;
    String book = create(trip(start + 1_000, "COMPASS", "32 FT Multi Axle", "BLRPC1", 1000)
        .put("bookType", "SPOT").put("spotPrice", 50000));
    // A copy of contract C-RF-000001 under a fresh code. It becomes the payload of an
    // RLH_CONTRACT_TAG event sent on the internal topic, keyed by the book code.
    ObjectNode contract = (ObjectNode) outside("/contract/view/C-RF-000001", ExpenseType.RLH_FEEDER);
    contract.put("code", newCode("C-RF-000001"));

    ObjectNode tag = objectMapper.createObjectNode().put("eventType", "RLH_CONTRACT_TAG")
        .put("eventKey", book).put("bookCode", book);
    tag.set("rlhFeederContractDTO", contract);
    send(internalTopic, book, "RLH_CONTRACT_TAG", tag.toString());
    // Tagging happens asynchronously, so the book is polled until it carries the new contract
    // code.
    await("the tag", () -> contract.path("code").asText()
        .equals(book(start, "COMPASS", book).path("contractCode").asText()));
    JsonNode tagged = book(start, "COMPASS", book);
    assertEquals("CONTRACTED", tagged.path("bookType").asText());
    // the fixed Mumbai-Pune-Bengaluru route charge replaces the spot price
    assertEquals(0, new BigDecimal("68000").compareTo(tagged.path("preTaxAmount").decimalValue()));

    // Untagging needs only the book code and the contract code.
    ObjectNode unTag = objectMapper.createObjectNode().put("bookCode", book);
    unTag.putObject("rlhFeederContractDTO").put("code", contract.path("code").asText());
    assertEquals(HttpStatus.UNAUTHORIZED, exchange(VIEWER, HttpMethod.POST, "/trigger/rlh/untag", null,
        unTag).getStatusCode());
    // After the untag the book is SPOT again, awaiting ops approval and without a contract. It
    // keeps the 68000 set by the tag rather than its first spot price of 50000.
    call(HttpMethod.POST, "/trigger/rlh/untag", null, unTag);
    JsonNode spot = book(start, "COMPASS", book);
    assertEquals("SPOT", spot.path("bookType").asText());
    assertEquals("PENDING_OPS_APPROVAL", spot.path("spotStatus").asText());
    assertTrue(spot.path("contractCode").isNull());
    assertEquals(0, new BigDecimal("68000").compareTo(spot.path("preTaxAmount").decimalValue()));

    // The same event body posted to /trigger/rlh/tag tags the book again synchronously, so no
    // await is needed.
    call(HttpMethod.POST, "/trigger/rlh/tag", null, tag);
    assertEquals(contract.path("code").asText(), book(start, "COMPASS", book).path("contractCode").asText());
  }

  @Test
  public void j28_batchChargeAccumulationTasks() throws Exception {
    long start = System.currentTimeMillis() - 14 * DAY;
    // the stand-in's contract, activated for the window only: a batch of its own per charge type,
    // over, so dirty, with a task for it
    ObjectNode contract = (ObjectNode) outside("/contract/view/C-RF-000001", ExpenseType.RLH_FEEDER);
    // The contract is valid over exactly start to start + WINDOW - 1, so its batches begin at
    // start and can be looked up by batch_start_timestamp.
    contract.put("effectiveDate", start);
    contract.put("expiryDate", start + WINDOW - 1);
    call(HttpMethod.POST, "/trigger/rlh/contract", null, contract);
    List<Map<String, Object>> batches = jdbcTemplate.queryForList("select id, type from "
        + "batch_charge_metadata where contract_code = 'C-RF-000001' and batch_start_timestamp = ?",
        start);
    assertEquals(2, batches.size());
    // Each batch must have exactly one task, finished with SUCCESS, before any trip is added, so
    // the count of two later comes from the trips.
    await("the tasks of the batches", () -> batches.stream().allMatch(batch -> tasks(batch).size() == 1
        && tasks(batch).get(0).getTaskStatus() == TaskStatus.SUCCESS));

    // a trip off the contract's routes, charged by the km of its vehicle type, and one on its
    // Mumbai-Pune route charged by the km: each makes its batch dirty again
    String byKm = create(trip(start + 1_000, "COMPASS", "32 FT Multi Axle", "DELPC1", 1000)
        .put("bookType", "CONTRACTED"));
    // A PNQPC1 destination gets no touch points; only BLRPC1 does.
    String byRouteKm = create(trip(start + 2_000, "COMPASS", "20 FT Single Axle", "PNQPC1", 500)
        .put("bookType", "CONTRACTED"));

    // 180000 a month for up to 9000 km; 95000 a month for up to 6000 km
    await("the km charges", () -> routeCharge(byKm).compareTo(new BigDecimal("180000")) == 0
        && routeCharge(byRouteKm).compareTo(new BigDecimal("95000")) == 0);
    // Each batch gains one more task from the trips, so every batch ends with two.
    assertEquals("READY_FOR_BILLING", book(start, "COMPASS", byKm).path("status").asText());
    for (Map<String, Object> batch : batches) {
      assertEquals(2, tasks(batch).size());
    }
  }

  /**
   * Finds a batch's tasks in MongoDB by payload (the batch id as a string) and by handler class. A
   * type of RLH_FEEDER_KM_BASED maps to the km handler; any other type maps to the route-km
   * handler.
   */
  private List<ScheduleTask> tasks(Map<String, Object> batch) {
    String handler = "RLH_FEEDER_KM_BASED".equals(batch.get("type"))
        ? "rlhFeederKmAccumulationHandler" : "rlhFeederRouteKmAccumulationHandler";
    return mongoTemplate.find(new Query(Criteria.where("payload").is(batch.get("id").toString())
        .and("handlerClass").is(handler)), ScheduleTask.class);
  }

  /**
   * Builds the THC trip JSON. tripId is the start millis, so trips at different offsets get
   * distinct ids. The trip ends 2000 ms after it starts, and ouPcKm and thcKm both take km. For
   * example, trip(start + 1000, "COMPASS", ..., "BLRPC1", 1000) gets touchPointOuCodes ["PNQPC1"]
   * and vendorCode V-D00004.
   */
  private ObjectNode trip(long start, String vendorType, String vehicle, String destination, int km) {
    ObjectNode trip = (ObjectNode) read(json("{'tripId':%d,'activityType':'THC','expenseType':"
        + "'RLH_FEEDER','vendorType':'%s','rlhVehicleType':'%s','vehicleNumber':'MH04AB1234',"
        + "'originOuCode':'BOMPC1','touchPointOuCodes':[%s],'destinationOuCode':'%s',"
        + "'tripStartTimestamp':%d,'tripEndTimestamp':%d,'ouPcKm':%d,'thcKm':%d,'cnotes':[]}",
        start, vendorType, vehicle, "BLRPC1".equals(destination) ? "\"PNQPC1\"" : "", destination,
        start, start + 2_000, km, km));
    return "COMPASS".equals(vendorType) ? trip.put("vendorCode", "V-D00004") : trip;
  }

  /**
   * Posts the trip and reads back the code of the active book with that trip id. queryForObject
   * throws unless exactly one row matches.
   */
  private String create(ObjectNode trip) {
    call(HttpMethod.POST, "/rlh", null, trip);
    return jdbcTemplate.queryForObject("select code from rlh_feeder_book where trip_id = ? and "
        + "is_active = 1", String.class, trip.path("tripId").asLong());
  }

  /**
   * Searches the first 100 books of the vendor type between start and start + WINDOW and returns
   * the one with the given code. If none matches it returns an empty ObjectNode, so path() calls
   * on the result read as missing instead of failing.
   */
  private JsonNode book(long start, String vendorType, String code) {
    for (JsonNode book : call(HttpMethod.POST, "/expense-billing/search?page=1&size=100",
        ExpenseType.RLH_FEEDER, json("{'createdFrom':%d,'createdTo':%d,'vendorType':'%s'}", start,
            start + WINDOW, vendorType)).path("content")) {
      if (code.equals(book.path("expenseBookCode").asText())) {
        return book;
      }
    }
    return objectMapper.createObjectNode();
  }

  /**
   * Reads the amount of the ROUTE_CHARGES section. A missing or non-numeric amount counts as zero,
   * so an await keeps polling until the charge is present.
   */
  private BigDecimal routeCharge(String code) {
    JsonNode amount = call(HttpMethod.GET, "/rlh/section/ROUTE_CHARGES/" + code, null, null)
        .path("response").path("amount");
    return amount.isNumber() ? amount.decimalValue() : BigDecimal.ZERO;
  }
}
