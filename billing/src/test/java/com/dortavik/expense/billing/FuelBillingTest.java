/*
 * Drives fuel billing end to end. It covers contract terms, fuel bills posted through triggers or
 * Kafka topics, payment batches, card balance files, payment sheets, notifications, status
 * changes, uploads and reports. Each test takes its own 1000 ms contract window from NEXT_WINDOW
 * and, mostly, its own pump type. That keeps filters by time window or pump type to that test's
 * bills and batches. Bills are built by bill() inside that window and their progress is read
 * through paymentStatus(). Contract and vendor data come from the outside stub, which also
 * collects sent messages at /_outbox.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.repository.mysql.fuel.FuelBillingTermRepository;
import com.dortavik.expense.billing.schedule.CommonScheduler;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class FuelBillingTest extends BillingTestBase {

  /**
   * Site code shared by most tests. Keeping them apart rests on distinct windows and pump types
   * rather than on the site.
   */
  private static final String SITE = "V-B00002-S-0001";
  /**
   * Length in milliseconds of one contract window. Bills are placed at offsets of 100–600 ms
   * inside it.
   */
  private static final long WINDOW = 1000L;
  /**
   * The starting point moves with the current time in seconds: base + (seconds mod 10,000,000) ×
   * 10 × WINDOW. For example, 5 s gives base + 50,000. Each run starts 10 windows further per
   * second, and getAndAdd hands each caller the next unused window, also across threads.
   */
  private static final AtomicLong NEXT_WINDOW = new AtomicLong(
      978_307_200_000L + System.currentTimeMillis() / 1000 % 10_000_000 * 10 * WINDOW);

  @Value("${compass.to.prime.fuel.bill.event.topic}")
  private String primeTopic;

  @Value("${prime.to.compass.fuel.event.topic}")
  private String primeEventTopic;

  @Value("${vcms.events.topic}")
  private String vcmsTopic;

  @Autowired
  private CommonScheduler commonScheduler;

  @Autowired
  private FuelBillingTermRepository fuelBillingTermRepository;

  /**
   * Takes a new window and copies the stub's contract C-FL-000001 with a fresh code, the site and
   * the pump type. The window runs from its start to start + WINDOW - 1, so bills at start + 100
   * or + 200 fall inside it. The contract is posted to the trigger endpoint.
   */
  private ObjectNode activateFuelContract(String site, String pumpType) {
    long from = NEXT_WINDOW.getAndAdd(WINDOW);
    ObjectNode contract = (ObjectNode) outside("/contract/view/C-FL-000001", ExpenseType.FUEL);
    contract.put("code", newCode("C-FL"));
    contract.put("siteCode", site);
    // with() returns the existing pumpType object, creating it if absent, so only its name is
    // replaced.
    contract.with("pumpType").put("name", pumpType);
    contract.put("effectiveDate", from);
    contract.put("expiryDate", from + WINDOW - 1);
    call(HttpMethod.POST, "/trigger/fuel/contract", null, Collections.singletonList(contract));
    return contract;
  }

  /**
   * Builds a system-approved APPROVED bill with fresh bill, number and vehicle codes. The amount
   * is quantity × rate, for example 100 × 90 = 9000, and both the fuelling and the upload time are
   * set to the given time.
   */
  private ObjectNode bill(String site, long at, int quantity, int rate) {
    ObjectNode bill = objectMapper.createObjectNode();
    bill.put("billId", newCode("FB"));
    bill.put("billNumber", newCode("BN"));
    bill.put("siteCode", site);
    bill.put("pumpCode", "PUMP-1");
    bill.put("vehicleNumber", newCode("MH12"));
    bill.put("status", "APPROVED");
    bill.put("isSystemApproved", true);
    bill.put("fuelRate", rate);
    bill.put("billFuelingQty", quantity);
    bill.put("fuelingAmount", quantity * rate);
    bill.put("billFuelingTimestamp", at);
    bill.put("uploadTimestamp", at);
    return bill;
  }

  /**
   * A fresh pump type per test, with any dashes from newCode removed. Pump-type filters and batch
   * searches then see only this test's bills and batches.
   */
  private static String pumpType() {
    return newCode("P").replace("-", "");
  }

  private String paymentStatus(String billCode) {
    return call(HttpMethod.GET, "/fuel/payment/" + billCode, ExpenseType.FUEL, null)
        .path("response").path("paymentStatus").path("key").asText();
  }

  /**
   * Sends the CSV as the multipart part "upload-file", bound to the named batch.
   */
  private ResponseEntity<String> uploadCardBalances(String batchName, String content) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("upload-file", file("card_balances.csv", content));
    return exchange(ADMIN, HttpMethod.POST, "/fuel/card-balances/upload?batch-name=" + batchName,
        ExpenseType.FUEL, form);
  }

  /**
   * Reads every message the outside stub has collected so far, directly rather than through the
   * authenticated helpers.
   */
  private static JsonNode outbox() {
    return new RestTemplate().getForObject(OUTSIDE + "/_outbox", JsonNode.class);
  }

  @Test
  public void j08_paymentBatchFromBillsToPaidWithNotifications() throws Exception {
    String pumpType = pumpType();
    ObjectNode contract = activateFuelContract(SITE, pumpType);
    long from = contract.path("effectiveDate").asLong();
    // 100 l at 90 and 50 l at 92; the contract takes 0.5 a litre off: 8950 + 4575 to pay
    ObjectNode first = bill(SITE, from + 100, 100, 90);
    ObjectNode second = bill(SITE, from + 200, 50, 92);
    List<ObjectNode> bills = new ArrayList<>();
    bills.add(first);
    bills.add(second);
    call(HttpMethod.POST, "/trigger/fuel-bill", null, bills);
    assertEquals("NOT_PAID", paymentStatus(first.path("billId").asText()));

    String filter = json("{'pumpType':'%s','createdFrom':%d,'createdTo':%d}", pumpType, from,
        contract.path("expiryDate").asLong());
    JsonNode shown = call(HttpMethod.POST, "/fuel/batch/show/new", ExpenseType.FUEL, filter)
        .path("response");
    assertEquals(2, shown.path("billCount").asInt());
    assertEquals(0, new BigDecimal("13600").compareTo(shown.path("totalBillAmount").decimalValue()));
    assertEquals(0, new BigDecimal("13525").compareTo(shown.path("totalDiscountAmount").decimalValue()));

    JsonNode batch = call(HttpMethod.POST, "/fuel/batch/create", ExpenseType.FUEL, filter)
        .path("response");
    String batchName = batch.path("batchName").asText();
    // The batch name is prefixed with the pump type and a dash, so the pattern search on the pump
    // type finds it.
    assertTrue(batchName, batchName.startsWith(pumpType + "-"));
    assertEquals("NOT_PAID", batch.path("status").path("key").asText());
    assertEquals(batchName, call(HttpMethod.GET, "/fuel/batch/search?pump-type=" + pumpType
        + "&pattern=" + pumpType, ExpenseType.FUEL, null).path("response").path(0).asText());
    // The first status offered as reachable from NOT_PAID is expected to be DISSOLVED.
    assertEquals("DISSOLVED", call(HttpMethod.GET, "/fuel/payment/status?from-status=NOT_PAID",
        ExpenseType.FUEL, null).path("response").path(0).path("key").asText());

    ResponseEntity<String> cards = exchange(ADMIN, HttpMethod.GET,
        "/fuel/card-balances/download?pump-type=" + pumpType, ExpenseType.FUEL, null);
    // The download lists the pump type's cards with an empty amount column, as the template for
    // the balance upload.
    assertEquals("Card #,Card Amount\n7083840000112233\n7083840000112244\n", cards.getBody());

    // the cards hold 1000 and 500: the first card is filled up to 1000 + 8950 + 4575
    String balances = "Card #,Card Amount\n7083840000112233,1000\n7083840000112244,500\n";
    // The HTTP body is passed as the assertion message, so a failed upload shows the server's
    // answer.
    ResponseEntity<String> uploaded = uploadCardBalances(batchName, balances);
    assertEquals(uploaded.getBody(), HttpStatus.OK, uploaded.getStatusCode());
    JsonNode files = call(HttpMethod.GET, "/fuel/batch/get?batch-name=" + batchName,
        ExpenseType.FUEL, null).path("response");
    // The uploaded file is stored with the batch and returned byte for byte through its hash.
    assertEquals(balances, exchange(ADMIN, HttpMethod.GET, "/fuel/batch-file/download?file-hash="
        + files.path("cardBalances").path("fileHash").asText(), ExpenseType.FUEL, null).getBody());

    String sheet = exchange(ADMIN, HttpMethod.GET, "/fuel/payment-sheet/download?batch-name="
        + batchName, ExpenseType.FUEL, null).getBody();
    assertTrue(sheet, sheet.startsWith("Card #,Card Amount\n"));
    // The sheet asks 15025 for the first card and 0 for the second. The 14025 credited in the
    // messages below is that 15025 less the 1000 uploaded for the first card.
    assertTrue(sheet, sheet.contains("7083840000112233,15025"));
    assertTrue(sheet, sheet.contains("7083840000112244,0"));
    // Building the payment sheet moves the batch's bills to INITIATED_PAYMENT.
    assertEquals("INITIATED_PAYMENT", paymentStatus(first.path("billId").asText()));

    // Counts the messages already in the outbox, so the loop skips them and only looks at what
    // PAID produces.
    int sent = outbox().size();
    call(HttpMethod.PUT, "/fuel/batch/change-status?batch-name=" + batchName + "&status=PAID",
        ExpenseType.FUEL, null);
    assertEquals("PAID", paymentStatus(second.path("billId").asText()));
    JsonNode sms = null;
    JsonNode mail = null;
    for (JsonNode message : outbox()) {
      // The post-decrement skips exactly the first `sent` messages; later messages see a count at
      // or below zero.
      if (sent-- > 0) {
        continue;
      }
      if (message.path("message").asText().contains("Card #: 7083840000112233")) {
        sms = message;
      }
      if (message.path("body").asText().contains(first.path("billId").asText())) {
        mail = message;
      }
    }
    // Each notification names the first card, and the mail lists both bills of the batch.
    assertTrue(String.valueOf(sms), sms != null && sms.path("message").asText().contains("INR: 14025"));
    assertEquals("9822000103", sms.path("phoneNumbers").path(0).asText());
    assertTrue(mail != null && mail.path("body").asText().contains(second.path("billId").asText()));
    assertTrue(mail.path("body").asText(), mail.path("body").asText().contains("credited INR: <b>14025.00 "));
    assertEquals("billing@sahyadrifuels.example", mail.path("to").path(0).asText());
    assertEquals("fleet.pnq@dortavik.example", mail.path("cc").path(0).asText());

    // Once the batch is PAID, moving it back to NOT_PAID is refused with 400.
    assertEquals(HttpStatus.BAD_REQUEST, exchange(ADMIN, HttpMethod.PUT,
        "/fuel/batch/change-status?batch-name=" + batchName + "&status=NOT_PAID",
        ExpenseType.FUEL, null).getStatusCode());
  }

  @Test
  public void j08_batchDissolvedByHand() {
    String pumpType = pumpType();
    ObjectNode contract = activateFuelContract(SITE, pumpType);
    long from = contract.path("effectiveDate").asLong();
    ObjectNode bill = bill(SITE, from + 100, 10, 90);
    call(HttpMethod.POST, "/trigger/fuel-bill", null, Collections.singletonList(bill));
    String filter = json("{'pumpType':'%s','createdFrom':%d,'createdTo':%d}", pumpType, from,
        contract.path("expiryDate").asLong());
    String batchName = call(HttpMethod.POST, "/fuel/batch/create", ExpenseType.FUEL, filter)
        .path("response").path("batchName").asText();
    // With the only bill already in the batch, previewing a new batch over the same filter fails
    // with the "zero or less total amount" message.
    ResponseEntity<String> refused = exchange(ADMIN, HttpMethod.POST, "/fuel/batch/show/new",
        ExpenseType.FUEL, filter);
    assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
    assertTrue(refused.getBody(), refused.getBody().contains("zero or less total amount"));

    call(HttpMethod.PUT, "/fuel/batch/change-status?batch-name=" + batchName + "&status=DISSOLVED",
        ExpenseType.FUEL, null);
    // A dissolved batch no longer shows in the search, and its bill returns to NOT_PAID.
    assertEquals(0, call(HttpMethod.GET, "/fuel/batch/search?pump-type=" + pumpType + "&pattern="
        + pumpType, ExpenseType.FUEL, null).path("response").size());
    assertEquals("NOT_PAID", paymentStatus(bill.path("billId").asText()));
    assertEquals(1, call(HttpMethod.POST, "/fuel/batch/create", ExpenseType.FUEL, filter)
        .path("response").path("billCount").asInt());
  }

  @Test
  public void j09_billStatusChangeReportAndUploads() throws Exception {
    ObjectNode contract = activateFuelContract(SITE, pumpType());
    long from = contract.path("effectiveDate").asLong();
    ObjectNode approved = bill(SITE, from + 100, 100, 90);
    ObjectNode rejected = bill(SITE, from + 200, 10, 90);
    approved.put("isSystemApproved", false);
    rejected.put("isSystemApproved", false);
    List<ObjectNode> bills = new ArrayList<>();
    bills.add(approved);
    bills.add(rejected);
    call(HttpMethod.POST, "/trigger/fuel-bill", null, bills);
    String approvedCode = approved.path("billId").asText();
    String rejectedCode = rejected.path("billId").asText();
    assertEquals("PENDING_FINANCE_APPROVAL", paymentStatus(approvedCode));

    call(HttpMethod.POST, "/fuel/fuel-book/statusChange", ExpenseType.FUEL,
        json("{'billCode':'%s','toStatus':'NOT_PAID'}", approvedCode));
    call(HttpMethod.POST, "/fuel/fuel-book/statusChange", ExpenseType.FUEL,
        json("{'billCode':'%s','toStatus':'FINANCE_REJECTED','rejectionReason':'blurred'}", rejectedCode));
    assertEquals("NOT_PAID", paymentStatus(approvedCode));
    assertEquals("FINANCE_REJECTED", paymentStatus(rejectedCode));
    // The rejection event's payload is itself a JSON string, so it is parsed a second time.
    JsonNode event = read(awaitRecord(primeTopic, rejectedCode).value());
    assertEquals("FUEL_BILL_STATUS_CHANGE", event.path("compassPrimeEventType").asText());
    assertEquals("FINANCE_REJECTED", read(event.path("payload").asText()).path("status").asText());
    // A second NOT_PAID move on a bill already at NOT_PAID is refused with 400. VIEWER is refused
    // with 401.
    assertEquals(HttpStatus.BAD_REQUEST, exchange(ADMIN, HttpMethod.POST, "/fuel/fuel-book/statusChange",
        ExpenseType.FUEL, json("{'billCode':'%s','toStatus':'NOT_PAID'}", approvedCode)).getStatusCode());
    assertEquals(HttpStatus.UNAUTHORIZED, exchange(VIEWER, HttpMethod.POST, "/fuel/fuel-book/statusChange",
        ExpenseType.FUEL, json("{'billCode':'%s','toStatus':'NOT_PAID'}", rejectedCode)).getStatusCode());

    // a credit note of 500 on the approved bill, from the fuelling day of that bill
    String day = new DateTime(from + 100, DateTimeZone.forID("Asia/Kolkata")).toString("dd-MM-yyyy");
    ResponseEntity<String> notes = upload(ADMIN, "FUEL_NOTE_UPLOAD", ExpenseType.FUEL, null, "notes.csv",
        "Site Code,Reference Bill #,Vehicle Number,Note Type(Credit/Debit),Adjustment Amount,"
            + "Fueling Date|Time(dd-MM-YYYY)\n" + SITE + "," + approvedCode + ","
            + approved.path("vehicleNumber").asText() + ",Credit,500," + day + "\n");
    assertEquals("SUCCESS", read(notes.getBody()).path("response").path("status").asText());

    // a bill typed in by hand (no contract that day: data missing), and a row with a bad quantity
    String billNumber = newCode("BN");
    // The first row has a valid quantity but no contract covers its date, so the row is stored
    // with DATA_MISSING. The second row's quantity "lots" fails, giving PARTIAL_SUCCESS with one
    // failed row.
    ResponseEntity<String> uploaded = upload(ADMIN, "FUEL_BOOK_UPLOAD", ExpenseType.FUEL, null,
        "bills.csv", "Site Code,Bill Number,Vehicle Number,Fuel Rate (Gross Rate) in (Rs./Lt),"
            + "Quantity (in Lt),Fueling Date|Time(dd-MM-YYYY),Bill Upload Date|Time(dd-MM-YYYY)\n"
            + SITE + "," + billNumber + ",MH12AB1234,91.5,20,03-01-2000,04-01-2000\n"
            + SITE + "," + newCode("BN") + ",MH12AB1234,91.5,lots,03-01-2000,04-01-2000\n");
    JsonNode importLog = read(uploaded.getBody()).path("response");
    assertEquals("PARTIAL_SUCCESS", importLog.path("status").asText());
    assertEquals(1, importLog.path("failedRows").asInt());

    String report = exchange(ADMIN, HttpMethod.POST, "/fuel/fuel-book/report", ExpenseType.FUEL,
        json("{'createdFrom':%d,'createdTo':%d,'showBillAndNotes':true,'expenseBookCodes':['%s','%s']}",
            0L, System.currentTimeMillis() + 60_000, approvedCode, billNumber)).getBody();
    String[] rows = report.split("\n");
    // Four lines: the header, the approved bill, its credit note and the typed-in bill.
    assertEquals(report, 4, rows.length);
    // the same books by their codes alone, with no upload dates
    assertEquals(report, exchange(ADMIN, HttpMethod.POST, "/fuel/fuel-book/report", ExpenseType.FUEL,
        json("{'showBillAndNotes':true,'expenseBookCodes':['%s','%s']}", approvedCode, billNumber))
        .getBody());
    assertTrue(rows[0], rows[0].startsWith("billId,vendorCode,vendorName,siteCode,pumpType,batchName"));
    String bill = row(rows, approvedCode + ",V-B00002");
    assertTrue(bill, bill.contains(",V-B00002,Sahyadri Fuels," + SITE + "," + contract.path("pumpType")
        .path("name").asText() + ","));
    // The approved bill is reported at 100 × 90 = 9000.00 gross and 8950.00 after the contract's
    // 0.5 a litre off.
    assertTrue(bill, bill.contains(",NOT_PAID,") && bill.contains(",9000.00,") && bill.contains(",8950.00,"));
    // The bill's own row starts with its code, so only a row naming it after a comma, the note,
    // matches here. The note row is expected to start with MANUAL-.
    String note = row(rows, "," + approvedCode + ",");
    assertTrue(note, note.startsWith("MANUAL-") && note.contains(",500.00,") && note.endsWith(",Credit"));
    String typedIn = row(rows, "," + billNumber + ",");
    // The typed-in bill is worth 20 × 91.5 = 1830.00.
    assertTrue(typedIn, typedIn.contains(",APPROVED,") && typedIn.contains(",1830.00,")
        && typedIn.contains(",DATA_MISSING,"));
  }

  /**
   * Returns the first report row containing the text, or fails the test if none does. The order of
   * rows therefore matters when more than one row would match.
   */
  private static String row(String[] rows, String part) {
    for (String row : rows) {
      if (row.contains(part)) {
        return row;
      }
    }
    throw new AssertionError("no report row with " + part);
  }

  @Test
  public void j17_fuelContractLifecycleEvents() throws Exception {
    long from = NEXT_WINDOW.getAndAdd(WINDOW);
    ObjectNode early = bill(SITE, from + 100, 10, 90);
    ObjectNode late = bill(SITE, from + 600, 20, 90);
    List<ObjectNode> bills = new ArrayList<>();
    bills.add(early);
    bills.add(late);
    call(HttpMethod.POST, "/trigger/fuel-bill", null, bills);
    String earlyCode = early.path("billId").asText();
    String lateCode = late.path("billId").asText();
    // With no contract yet, the bills are DATA_MISSING.
    assertEquals("DATA_MISSING", paymentStatus(lateCode));

    ObjectNode contract = (ObjectNode) outside("/contract/view/C-FL-000001", ExpenseType.FUEL);
    contract.put("code", newCode("C-FL"));
    contract.with("pumpType").put("name", pumpType());
    contract.put("effectiveDate", from);
    contract.put("expiryDate", from + WINDOW - 1);
    sendContract(vcmsTopic, contract, ExpenseType.FUEL);
    // Contract events are consumed asynchronously, so the test waits until the bill at from + 600
    // is matched.
    await("the contract to take the bills", () -> "NOT_PAID".equals(paymentStatus(lateCode)));
    assertEquals("NOT_PAID", paymentStatus(earlyCode));

    contract.put("status", "EXPIRED");
    // Expiry pulled in to from + 300: the bill at + 600 falls outside and loses the contract,
    // while the bill at + 100 keeps it.
    contract.put("expiryDate", from + 300);
    sendContract(vcmsTopic, contract, ExpenseType.FUEL);
    await("the bill after the early expiry to lose its contract",
        () -> "DATA_MISSING".equals(paymentStatus(lateCode)));
    assertEquals("NOT_PAID", paymentStatus(earlyCode));

    // A discarded contract also releases the bill still inside its window.
    contract.put("status", "DISCARDED");
    sendContract(vcmsTopic, contract, ExpenseType.FUEL);
    await("the bills of the discarded contract to lose it",
        () -> "DATA_MISSING".equals(paymentStatus(earlyCode)));
  }

  @Test
  public void j21_primeFuellingAndBillEvents() throws Exception {
    ObjectNode contract = activateFuelContract(SITE, pumpType());
    long from = contract.path("effectiveDate").asLong();
    long tracking = System.currentTimeMillis();
    send(primeEventTopic, Long.toString(tracking), "FUELLING_EVENT", json("{'fuelNodeTrackingId':%d,"
        + "'siteCode':'%s','pumpCode':'PUMP-1','recommendedFuelQty':120.5,'fuelQtyPilot':118,"
        + "'fuelQtySensor':119.25,'completionTimestamp':%d,'journeyId':4711}", tracking, SITE, from));
    // 150 l at 90: above 10000 the contract takes 0.75 a litre off
    ObjectNode bill = bill(SITE, from + 100, 150, 90);
    bill.put("fuelNodeTrackingId", tracking);
    String code = bill.path("billId").asText();
    send(primeEventTopic, code, "FUEL_BILL_EVENT", bill.toString());

    await("the bill of " + code, () -> !call(HttpMethod.GET, "/fuel/bill/" + code, ExpenseType.FUEL,
        null).path("response").isNull());
    JsonNode stored = call(HttpMethod.GET, "/fuel/bill/" + code, ExpenseType.FUEL, null).path("response");
    assertEquals(0, new BigDecimal("13387.50").compareTo(stored.path("discountedAmount").decimalValue()));
    assertEquals("NOT_PAID", paymentStatus(code));
    await("the fuelling of " + code, () -> !call(HttpMethod.GET, "/fuel/event/" + code, ExpenseType.FUEL,
        null).path("response").isNull());
    JsonNode fuelling = call(HttpMethod.GET, "/fuel/event/" + code, ExpenseType.FUEL, null).path("response");
    assertEquals(0, new BigDecimal("119.25").compareTo(fuelling.path("fuelDetectedSensorQuantity").decimalValue()));
    assertEquals(4711, fuelling.path("journeyId").asLong());

    // Re-posting the fuelling with only a sensor quantity of 99 updates the stored event.
    call(HttpMethod.POST, "/trigger/fuelling", null, Collections.singletonList(read(json(
        "{'fuelNodeTrackingId':%d,'siteCode':'%s','fuelQtySensor':99}", tracking, SITE))));
    bill.put("billFuelingQty", 50);
    bill.put("fuelingAmount", 4500);
    bill.put("status", "REJECTED");
    // The same bill re-posted as REJECTED with 50 l and 4500 replaces the stored amount and moves
    // it to DATA_MISSING.
    call(HttpMethod.POST, "/trigger/fuel-bill", null, Collections.singletonList(bill));
    assertEquals(0, new BigDecimal("99").compareTo(call(HttpMethod.GET, "/fuel/event/" + code,
        ExpenseType.FUEL, null).path("response").path("fuelDetectedSensorQuantity").decimalValue()));
    stored = call(HttpMethod.GET, "/fuel/bill/" + code, ExpenseType.FUEL, null).path("response");
    assertEquals(0, new BigDecimal("4500").compareTo(stored.path("fuelingAmount").decimalValue()));
    assertEquals("DATA_MISSING", paymentStatus(code));
  }

  @Test
  public void j22_vendorActivationMovesBillsAndDissolvesBatches() throws Exception {
    String site = newCode("SITE");
    String pumpType = pumpType();
    ObjectNode contract = activateFuelContract(site, pumpType);
    long from = contract.path("effectiveDate").asLong();
    ObjectNode auto = bill(site, from + 100, 100, 90);
    ObjectNode manual = bill(site, from + 200, 10, 90);
    manual.put("isSystemApproved", false);
    List<ObjectNode> bills = new ArrayList<>();
    bills.add(auto);
    bills.add(manual);
    call(HttpMethod.POST, "/trigger/fuel-bill", null, bills);
    String autoCode = auto.path("billId").asText();
    String manualCode = manual.path("billId").asText();
    assertEquals("DATA_MISSING", paymentStatus(autoCode));

    // The vendor template takes the site code and the card list. The card list is empty when "" is
    // passed, as in the trigger below.
    String vendor = "{'vendorBasicDetails':{'code':'V-B00002'},'sites':[{'code':'%s','siteExpenseDTOs':"
        + "[{'expenseType':'FUEL','expenseAttributes':{'cardDetails':[%s]}}]}]}";
    send(vcmsTopic, site, "VENDOR_ACTIVE",
        json(vendor, site, json("{'number':'7083840000999999','monthlyLimit':50000}")));
    await("the bills to leave data missing", () -> "NOT_PAID".equals(paymentStatus(autoCode)));
    // Only the system-approved bill goes to NOT_PAID. The other waits for finance approval.
    assertEquals("PENDING_FINANCE_APPROVAL", paymentStatus(manualCode));

    String batchName = call(HttpMethod.POST, "/fuel/batch/create", ExpenseType.FUEL, json(
        "{'pumpType':'%s','createdFrom':%d,'createdTo':%d}", pumpType, from,
        contract.path("expiryDate").asLong())).path("response").path("batchName").asText();

    assertEquals(batchName, call(HttpMethod.GET, "/fuel/batch/search?pump-type=" + pumpType
        + "&pattern=" + pumpType, ExpenseType.FUEL, null).path("response").path(0).asText());

    // Activated again with no cards: both bills return to DATA_MISSING and the batch holding the
    // auto-approved bill no longer shows in the search.
    call(HttpMethod.POST, "/trigger/vendor/active", null,
        Collections.singletonList(read(json(vendor, site, ""))));
    assertEquals("DATA_MISSING", paymentStatus(autoCode));
    assertEquals("DATA_MISSING", paymentStatus(manualCode));
    assertEquals(0, call(HttpMethod.GET, "/fuel/batch/search?pump-type=" + pumpType + "&pattern="
        + pumpType, ExpenseType.FUEL, null).path("response").size());
  }

  @Test
  public void j26_expireFuelBillingTerms() {
    // terms whose window is over, one for the manual run and one for the scheduled one, and a
    // term running on
    ObjectNode byTrigger = activateFuelContract(newCode("SITE"), pumpType());
    // This contract keeps the stub's own dates and is expected to stay ACTIVE through both runs.
    ObjectNode running = (ObjectNode) outside("/contract/view/C-FL-000001", ExpenseType.FUEL);
    running.put("code", newCode("C-FL"));
    running.put("siteCode", newCode("SITE"));
    call(HttpMethod.POST, "/trigger/fuel/contract", null, Collections.singletonList(running));

    // The trigger answers with a count, which is expected to be at least 1 since it covers the
    // byTrigger term and possibly terms from other tests.
    assertTrue(call(HttpMethod.GET, "/trigger/expire/fuel/contract", null, null).path("response")
        .asInt() >= 1);
    assertEquals(VendorContractStatus.EXPIRED, termStatus(byTrigger));
    // Created after the trigger run, so it is still ACTIVE until the scheduler's run.
    ObjectNode bySchedule = activateFuelContract(newCode("SITE"), pumpType());
    assertEquals(VendorContractStatus.ACTIVE, termStatus(bySchedule));
    commonScheduler.expireFuelBillingTerms();
    assertEquals(VendorContractStatus.EXPIRED, termStatus(bySchedule));
    assertEquals(VendorContractStatus.ACTIVE, termStatus(running));
    assertEquals(HttpStatus.UNAUTHORIZED, exchange(VIEWER, HttpMethod.GET,
        "/trigger/expire/fuel/contract", null, null).getStatusCode());
  }

  /**
   * Reads the stored billing term's status for a contract code straight from the repository.
   */
  private VendorContractStatus termStatus(JsonNode contract) {
    return fuelBillingTermRepository.findByContractCode(contract.path("code").asText()).getStatus();
  }
}
