/*
 * Tests BP books built from consignments and run sheets, and the jobs that later change them:
 * minimum guarantee, correction uploads, consignment charge events, trip payouts and the clean
 * trigger. Each test picks a day 400 to 404 days back and calls bookWithContract. That helper
 * sends a consignment and a run sheet, then a contract covering a ten-second window from that day,
 * and waits until the book is tied to the contract. book() finds that book again by searching the
 * same window. consignment() copies a consignment from the outside master under a fresh cnote, so
 * every test works on its own rows.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

public class PartnerBookJobsTest extends BillingTestBase {

  private static final String OU = "PNQPC1";
  /**
   * Fixed +05:30 offset; dates uploaded as dd/MM/yyyy are printed in this zone so they name the
   * same day the millis fall on.
   */
  private static final DateTimeZone IST = DateTimeZone.forOffsetHoursMinutes(5, 30);
  private static final long DAY = 86_400_000L;
  /**
   * Length in ms of every contract and book search window: the contract runs from day to day +
   * WINDOW - 1, and run sheets or trips stamped day + 1_000 to day + 3_000 fall inside it.
   */
  private static final long WINDOW = 10_000L;
  /**
   * Shared across tests so each newCnote call gets a different last part.
   */
  private static final AtomicInteger CNOTES = new AtomicInteger();

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @Value("${expense.billing.consignment.topic}")
  private String consignmentTopic;

  @Value("${zoom.payout.topic}")
  private String zoomPayoutTopic;

  @Test
  public void j11_minimumGuaranteeAllowedForAMonthMarksItsTaskDirty() {
    long day = System.currentTimeMillis() - 400 * DAY;
    String cnote = newCnote();
    String contract = bookWithContract(day, cnote);
    String bookCode = book(day, cnote).path("expenseBookCode").asText();
    // Month id of the book's day, used both in the guarantee query and to pick the aggregation
    // task.
    int month = DurationUtils.getMonthLocalEpoch(day);

    String path = "/bp/minimum-guarantee/?duration=MONTH&duration-id=" + month
        + "&vendor-code=V-D00004&ou-code=" + OU;
    call(HttpMethod.GET, path, ExpenseType.BP, null);

    // Asking for the guarantee marks the book applied and sets is_dirty on the contract's
    // MINIMUM_GUARANTEE task for that month.
    assertTrue(call(HttpMethod.GET, "/bp/minimum-guarantee/" + bookCode, ExpenseType.BP, null)
        .path("response").path("applied").asBoolean());
    assertEquals(Boolean.TRUE, jdbcTemplate.queryForObject("select t.is_dirty from "
        + "charge_aggregation_task t join partner_billing_term p on p.id = t.partner_billing_term_id"
        + " where p.contract_code = ? and t.task_type = 'MINIMUM_GUARANTEE' and t.duration_id = ?",
        Boolean.class, contract, month));
    // The same path sent with no expense type comes back as 400.
    assertEquals(HttpStatus.BAD_REQUEST, exchange(ADMIN, HttpMethod.GET, path, null, null).getStatusCode());
  }

  @Test
  public void j12_consignmentCorrectionsByUpload() {
    // Start of an IST day, so the dd/MM/yyyy date in the custom field upload below turns back into
    // this same day.
    long day = new DateTime(IST).minusDays(401).withTimeAtStartOfDay().getMillis();
    String cnote = newCnote();
    String contract = bookWithContract(day, cnote);

    // Only the first cnote was booked; the second is fresh, and the import reports one failed row
    // and PARTIAL_SUCCESS while still storing floor 5 for the first.
    ResponseEntity<String> answer = upload(ADMIN, "CONSIGNMENT_MISSING_FIELDS", ExpenseType.BP, null,
        "floors.csv", "Cnote,Pickup Floor,Delivery Floor\n" + cnote + ",1,5\n" + newCnote() + ",0,2\n");
    JsonNode importLog = read(answer.getBody()).path("response");
    assertEquals("PARTIAL_SUCCESS", importLog.path("status").asText());
    assertEquals(1, importLog.path("failedRows").asInt());
    assertEquals(Integer.valueOf(5), jdbcTemplate.queryForObject(
        "select delivery_floor from consignment_details where cnote = ?", Integer.class, cnote));

    answer = upload(ADMIN, "PARTNER_BASIC_FREIGHT_UPLOAD", ExpenseType.BP, null, "freight.csv",
        "CNote,Partner Type(BP/RP),Basic Freight Adjustment,Basic Freight Adjustment Type\n"
            + cnote + ",BP,10,PERCENT_ADJUSTMENT\n");
    assertEquals("SUCCESS", read(answer.getBody()).path("response").path("status").asText());
    // the partner's basic freight: 2400 + 10 %
    assertEquals(0, new BigDecimal("2640").compareTo(call(HttpMethod.GET,
        "/bp/consignment-details/" + cnote, ExpenseType.BP, null).path("response").path("basicFreight")
        .decimalValue()));

    answer = upload(ADMIN, "CONSIGNMENT_CUSTOM_FIELDS", ExpenseType.BP, null, "custom.csv",
        "Duration,Date,Vendor Code,Service Type,Charge Type,Custom Charge Basis,"
            + "Charge Multiplier In Percentage\nMONTH," + DateTimeFormat.forPattern("dd/MM/yyyy")
            .withZone(IST).print(day) + ",V-D00004,DELIVERY,LOADING,CHARGED_WEIGHT,2.5\n");
    assertEquals("SUCCESS", read(answer.getBody()).path("response").path("status").asText());
    // The upload lands on the contract's DELIVERY aggregation and leaves that aggregation flagged
    // is_dirty = 1.
    assertEquals(0, new BigDecimal("2.5").compareTo(jdbcTemplate.queryForObject("select "
        + "f.charge_multiplier from consignment_aggregated_custom_field f join "
        + "consignment_aggregated_details a on a.id = f.consignment_aggregated_details_id where "
        + "a.vendor_contract_code = ? and a.service_type = 'DELIVERY' and f.charge_type = 'LOADING'"
        + " and a.is_dirty = 1", BigDecimal.class, contract)));
  }

  @Test
  public void j18_zoomConsignmentChargeUpdates() throws Exception {
    long day = System.currentTimeMillis() - 402 * DAY;
    String cnote = newCnote();
    String contract = bookWithContract(day, cnote);

    // Zoom re-bills the consignment: 3000 basic freight for 150 kg
    ObjectNode update = consignment("ZC100000001", cnote);
    update.with("basicFreightDTO").put("total", 3000).put("calculatedChargedWeight", 150);
    // The update is sent as a JSON string under payload and keyed by its cnote.
    send(consignmentTopic, cnote, "CONSIGNMENT_CHARGE_UPDATE",
        objectMapper.createObjectNode().put("payload", update.toString()).toString());
    // Polled because the event is handled after send returns; charged weight is checked only once
    // the freight has changed.
    await("the consignment update", () -> new BigDecimal("3000").compareTo(call(HttpMethod.GET,
        "/bp/consignment-details/" + cnote, ExpenseType.BP, null).path("response")
        .path("basicFreight").decimalValue()) == 0);
    assertEquals(0, new BigDecimal("150").compareTo(call(HttpMethod.GET, "/bp/consignment-details/"
        + cnote, ExpenseType.BP, null).path("response").path("chargedWeight").decimalValue()));

    String other = newCnote();
    // A second cnote copied from ZC100000003 carries that consignment's pin code and 100 kg
    // charged weight.
    call(HttpMethod.POST, "/trigger/consignment", null,
        objectMapper.createArrayNode().add(consignment("ZC100000003", other)));
    JsonNode details = call(HttpMethod.GET, "/bp/consignment-details/" + other, ExpenseType.BP, null)
        .path("response");
    assertEquals("562114", details.path("fromPinCode").asText());
    assertEquals(0, new BigDecimal("100").compareTo(details.path("chargedWeight").decimalValue()));
    // The same kind of custom field as the upload in j12, but sent through the trigger, with
    // UNLOADING charged on TOTAL_FREIGHT at 1.5 %.
    call(HttpMethod.POST, "/trigger/consignment-custom-field", null, read(json("{'vendorCode':"
        + "'V-D00004','serviceType':'DELIVERY','duration':'MONTH','durationId':%d,'date':%d,"
        + "'chargeType':'UNLOADING','customChargeBasis':'TOTAL_FREIGHT',"
        + "'chargeMultiplierInPercentage':1.5}", DurationUtils.getMonthLocalEpoch(day), day)));
    assertEquals("TOTAL_FREIGHT", jdbcTemplate.queryForObject("select f.custom_charge_basis from "
        + "consignment_aggregated_custom_field f join consignment_aggregated_details a on a.id = "
        + "f.consignment_aggregated_details_id where a.vendor_contract_code = ? and "
        + "f.charge_type = 'UNLOADING'", String.class, contract));
    assertEquals(HttpStatus.UNAUTHORIZED, exchange(VIEWER, HttpMethod.POST, "/trigger/consignment",
        null, objectMapper.createArrayNode()).getStatusCode());
  }

  @Test
  public void j19_tripPayoutsMakeRunSheetAndRlhBooks() throws Exception {
    long day = System.currentTimeMillis() - 403 * DAY;
    String first = newCnote();
    String paid = newCnote();
    String contract = bookWithContract(day, first);
    call(HttpMethod.POST, "/trigger/consignment", null,
        objectMapper.createArrayNode().add(consignment("ZC100000002", paid)));

    // The paid cnote's number doubles as the trip id, so the payout's book can be matched by
    // runSheetCode.
    long tripId = Long.parseLong(paid);
    send(zoomPayoutTopic, Long.toString(tripId), "DRS_PAYOUT", json("{'tripId':%d,"
        + "'activityType':'DRS','expenseType':'BP','vendorType':'COMPASS','vendorCode':'V-D00004',"
        + "'originOuCode':'BOMPC1','destinationOuCode':'%s','tripStartTimestamp':%d,"
        + "'tripEndTimestamp':%d,'cnDetailsList':[{'cnote':'%s','odaType':'ODA0'}]}",
        tripId, OU, day + 2_000, day + 3_000, paid));
    // book() returns a missing node until the payout's book exists, so has("expenseBookCode")
    // stays false while waiting.
    await("the book of the paid delivery", () -> book(day, paid).has("expenseBookCode"));
    // The expected pre-tax amount below adds 3.5 % of 990, which is 34.65, to 2 floors × 25 × 42
    // kg, which is 2100, giving 2134.65.
    JsonNode book = book(day, paid);
    assertEquals(Long.toString(tripId), book.path("runSheetCode").asText());
    assertEquals("DELIVERY", book.path("serviceType").asText());
    assertEquals(contract, book.path("contractCode").asText());
    assertEquals("READY_FOR_BILLING", book.path("status").asText());
    // its delivery pin code 400059 takes the exceptional 3.5 % of 990 basic freight, and the
    // 4th floor 2 floors above the cut-off at 25 a kg of its 42 kg
    assertEquals(0, new BigDecimal("2134.65").compareTo(book.path("preTaxAmount").decimalValue()));

    // a line-haul trip of the vendor on the stand-in contract's fixed Mumbai-Pune-Bengaluru route
    long trip = tripId + 1;
    // The line-haul trip uses the next trip id and ran from 30 to 29 days ago; its book code is
    // then found by that trip id, since the call's answer is not read.
    call(HttpMethod.POST, "/rlh", null, read(json("{'tripId':%d,'activityType':'THC',"
        + "'expenseType':'RLH_FEEDER','vendorType':'COMPASS','vendorCode':'V-D00004',"
        + "'bookType':'CONTRACTED','rlhVehicleType':'32 FT Multi Axle','vehicleNumber':'MH04AB1234',"
        + "'originOuCode':'BOMPC1','touchPointOuCodes':['PNQPC1'],'destinationOuCode':'BLRPC1',"
        + "'tripStartTimestamp':%d,'tripEndTimestamp':%d,'ouPcKm':980,'thcKm':1000,'cnotes':[]}",
        trip, System.currentTimeMillis() - 30L * 86_400_000L, System.currentTimeMillis() - 29L * 86_400_000L)));
    String thcBook = jdbcTemplate.queryForObject("select code from rlh_feeder_book where trip_id = ?",
        String.class, trip);
    JsonNode thc = call(HttpMethod.GET, "/rlh/section/ROUTE_CHARGES/" + thcBook, null, null)
        .path("response");
    assertEquals("FIXED_ROUTE", thc.path("chargeCriteria").asText());
    assertEquals(0, new BigDecimal("68000").compareTo(thc.path("amount").decimalValue()));
  }

  @Test
  public void j27_cleaningReSyncsAggregationsAndDistributesTheMinimumGuarantee() throws Exception {
    long day = System.currentTimeMillis() - 404 * DAY;
    String cnote = newCnote();
    String contract = bookWithContract(day, cnote);
    String bookCode = book(day, cnote).path("expenseBookCode").asText();

    ObjectNode update = consignment("ZC100000001", cnote);
    update.with("basicFreightDTO").put("total", 3000);
    // Raises the basic freight from 2400 to 3000 through the trigger, before the clean re-syncs
    // the contract's aggregations.
    call(HttpMethod.POST, "/trigger/consignment", null, objectMapper.createArrayNode().add(update));
    cleanAfterTenMinutes(contract);
    // 2.45 % (10 kg at 3 %, 110 kg at 2.4 %) of 3000 instead of 2400
    assertEquals(0, new BigDecimal("73.50").compareTo(call(HttpMethod.GET, "/bp/BASE_CHARGES/"
        + bookCode, ExpenseType.BP, null).path("response").path(0).path("chargeAmount").decimalValue()));
    // At 2.45 % the charge rises from 58.80 on 2400 to 73.50 on 3000, so some change log must show
    // BP_BASE changing by 14.70; only the first component of each log is checked.
    boolean logged = false;
    for (JsonNode changeLog : call(HttpMethod.GET, "/expense-billing/change-logs/" + bookCode,
        ExpenseType.BP, null).path("response")) {
      JsonNode component = changeLog.path("changeLogComponentDTOS").path(0);
      logged |= "BP_BASE".equals(component.path("chargeType").asText())
          && new BigDecimal("14.70").compareTo(component.path("changeAmount").decimalValue()) == 0;
    }
    assertTrue(logged);

    call(HttpMethod.GET, "/bp/minimum-guarantee/?duration=MONTH&duration-id="
        + DurationUtils.getMonthLocalEpoch(day) + "&vendor-code=V-D00004&ou-code=" + OU, ExpenseType.BP, null);
    // The second clean spreads the month's guarantee onto the book, lifting its pre-tax amount to
    // 75000.
    cleanAfterTenMinutes(contract);
    // the 75000 minimum guarantee of the month tops the book up
    assertEquals(0, new BigDecimal("75000").compareTo(book(day, cnote).path("preTaxAmount").decimalValue()));
  }

  private static String newCnote() {
    // RUN read as a base-36 number, times ten, plus the counter, gives a numeric cnote that
    // differs per run and per call; j19 relies on it parsing as a long.
    return Long.toString(Long.parseLong(RUN, 36) * 10 + CNOTES.incrementAndGet());
  }

  /**
   * Sends the consignment, then a run sheet at day + 1_000 listing it, then a copy of C-BP-000001
   * with a new code, the test's OU and a WINDOW-long term, and waits until the book names that
   * contract.
   */
  private String bookWithContract(long day, String cnote) {
    call(HttpMethod.POST, "/trigger/consignment", null,
        objectMapper.createArrayNode().add(consignment("ZC100000001", cnote)));
    ObjectNode runSheet = (ObjectNode) read(json("{'partnerServiceType':'DELIVERY','code':'%s',"
        + "'ouCode':'%s','vendorCode':'V-D00004','expenseType':'BP','runSheetTimestamp':%d}",
        newCode("RS"), OU, day + 1_000));
    runSheet.putArray("cnDetailsDTOs").addObject().put("cnote", cnote).put("odaType", "ODA0");
    call(HttpMethod.POST, "/trigger/runsheet", null, runSheet);

    ObjectNode contract = (ObjectNode) outside("/contract/view/C-BP-000001", ExpenseType.BP);
    contract.put("code", newCode("C-BP-000001"));
    contract.put("effectiveDate", day);
    contract.put("expiryDate", day + WINDOW - 1);
    contract.with("contractProfileDTO").with("ouDetails").put("ouCode", OU);
    call(HttpMethod.POST, "/trigger/bp/contract", null, contract);
    String code = contract.path("code").asText();
    // await's checked exception is wrapped so callers need not declare throws; j11 and j12 do not.
    try {
      await("the contract's fan-out", () -> code.equals(book(day, cnote).path("contractCode").asText()));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return code;
  }

  /**
   * Fetches the consignment named by standInCnote from the outside master with the Business
   * header, takes the first response entry and gives it the new cnote.
   */
  private ObjectNode consignment(String standInCnote, String cnote) {
    HttpHeaders headers = new HttpHeaders();
    headers.set("Business", "ZOOM_CORPORATE");
    ObjectNode found = (ObjectNode) read(new RestTemplate().exchange(
        OUTSIDE + "/master/cnbook?consignmentCodes=" + standInCnote, HttpMethod.GET,
        new HttpEntity<>(headers), String.class).getBody()).path("response").path(0);
    return found.put("cnote", cnote);
  }

  /**
   * Returns the first book for the vendor and cnote created within WINDOW after day, or a missing
   * node when none exists yet.
   */
  private JsonNode book(long day, String cnote) {
    return call(HttpMethod.POST, "/expense-billing/search?page=1&size=10", ExpenseType.BP,
        json("{'createdFrom':%d,'createdTo':%d,'vendorCodes':['V-D00004'],'cnotes':['%s']}",
            day, day + WINDOW, cnote)).path("content").path(0);
  }

  /**
   * Moves the contract's aggregation rows and its charge aggregation tasks back 660000 ms, which
   * is 11 minutes, then calls /trigger/clean so those rows count as last updated that long ago.
   */
  private void cleanAfterTenMinutes(String contract) {
    jdbcTemplate.update("update consignment_aggregated_details set updated_timestamp = "
        + "updated_timestamp - 660000 where vendor_contract_code = ?", contract);
    jdbcTemplate.update("update charge_aggregation_task t join partner_billing_term p on p.id = "
        + "t.partner_billing_term_id set t.updated_timestamp = t.updated_timestamp - 660000 where "
        + "p.contract_code = ?", contract);
    call(HttpMethod.GET, "/trigger/clean", null, null);
  }
}
