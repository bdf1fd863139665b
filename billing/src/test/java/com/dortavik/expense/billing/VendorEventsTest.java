/*
 * Checks how billing reacts to contract and vendor events on the vcms topic and to the matching
 * manual trigger endpoints. The contract helper copies a contract fetched by code, gives it a
 * fresh code, and makes it valid for the given number of days from START. The books helper counts
 * a contract's books over its first forty days. The tests cover lifecycle events, partner fan-out
 * records, manual contract runs with their stored billing terms and batches, and a vendor-setting
 * event that moves a book's invoice vendor address.
 */
package com.dortavik.expense.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingTerm;
import com.dortavik.expense.billing.repository.mysql.BatchChargeMetadataRepository;
import com.dortavik.expense.billing.repository.mysql.manpower.ManpowerBillingTermRepository;
import com.dortavik.vms.enums.ExpenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class VendorEventsTest extends BillingTestBase {

  @Autowired
  private ManpowerBillingTermRepository manpowerBillingTermRepository;

  @Autowired
  private BatchChargeMetadataRepository batchChargeMetadataRepository;

  private static final long DAY = 86_400_000L;
  /**
   * Local midnight at the start of a fixed month in the Asia/Kolkata zone, shifted by the current
   * minute modulo 120. Each run therefore lands on the first of one of 120 consecutive months.
   */
  private static final long START = new DateTime(1990, 1, 1, 0, 0, DateTimeZone.forID("Asia/Kolkata"))
      .plusMonths((int) (System.currentTimeMillis() / 60_000 % 120)).getMillis();

  @Value("${vcms.events.topic}")
  private String vcmsTopic;

  /**
   * expiryDate is the last millisecond of the final day. For example, days = 5 gives START + 5 *
   * DAY - 1, so day five is inside the validity and day six is not.
   */
  private ObjectNode contract(String standInCode, ExpenseType expense, int days) {
    ObjectNode contract = (ObjectNode) outside("/contract/view/" + standInCode, expense);
    contract.put("code", newCode(standInCode));
    contract.put("effectiveDate", START);
    contract.put("expiryDate", START + days * DAY - 1);
    return contract;
  }

  /**
   * Counts books over forty days from effectiveDate. That covers the longest contract here and
   * stays fixed when only the expiry changes.
   */
  private int books(ExpenseType expense, JsonNode contract) {
    return call(HttpMethod.POST, "/expense-billing/search", expense,
        json("{'createdFrom':%d,'createdTo':%d,'contractCodes':['%s']}",
            contract.path("effectiveDate").asLong(), contract.path("effectiveDate").asLong() + 40 * DAY,
            contract.path("code").asText())).path("totalElements").asInt();
  }

  @Test
  public void j17_contractActivationExpiryAndDiscardEvents() throws Exception {
    ObjectNode lease = contract("C-OR-000001", ExpenseType.OFFICE_RENT, 5);
    lease.put("reference", newCode("REF"));
    sendContract(vcmsTopic, lease, ExpenseType.OFFICE_RENT);
    // Events are consumed asynchronously, so the count is polled until all five daily books exist.
    await("a book a day of the lease", () -> books(ExpenseType.OFFICE_RENT, lease) == 5);

    lease.put("status", "EXPIRED");
    // Expiry moves to the end of day two, so three of the five books have to go.
    lease.put("expiryDate", lease.path("effectiveDate").asLong() + 2 * DAY - 1);
    sendContract(vcmsTopic, lease, ExpenseType.OFFICE_RENT);
    await("the books after the early expiry to go", () -> books(ExpenseType.OFFICE_RENT, lease) == 2);

    lease.put("status", "DISCARDED");
    sendContract(vcmsTopic, lease, ExpenseType.OFFICE_RENT);
    await("every book of the discarded lease to go", () -> books(ExpenseType.OFFICE_RENT, lease) == 0);
  }

  @Test
  public void j17_partnerContractFanOut() throws Exception {
    // a business-partner contract over a month and nine days: one fan-out record a month
    ObjectNode bp = contract("C-BP-000001", ExpenseType.BP, 40);
    sendContract(vcmsTopic, bp, ExpenseType.BP);
    // The fan-out record is matched on the same topic by the contract code in its body. Its key
    // joins expense type, vendor, OU and month id with colons.
    ConsumerRecord<String, String> fanOut = awaitRecord(vcmsTopic,
        "\"contractCode\":\"" + bp.path("code").asText() + "\"");
    assertEquals("PARTNER_CONTRACT_FAN_OUT", header(fanOut, "payload_type"));
    assertEquals("BP", header(fanOut, "expense_type"));
    JsonNode event = read(fanOut.value());
    assertEquals("V-D00004", event.path("vendorCode").asText());
    assertEquals("BOMPC1", event.path("ouCode").asText());
    assertEquals("BP:V-D00004:BOMPC1:" + event.path("monthId").asInt(), fanOut.key());
    // Forty days from the first of a month reach into the next month, so two records are expected.
    await("a record for each month", () -> records(vcmsTopic,
        "\"contractCode\":\"" + bp.path("code").asText() + "\"").size() == 2);

    ObjectNode rp = contract("C-RP-000001", ExpenseType.RP, 1);
    // The RP contract goes through the manual trigger with its additional charges removed and must
    // still fan out with expense type RP.
    rp.with("commercial").remove("rpAdditionalChargeDTOS");
    call(HttpMethod.POST, "/trigger/rp/contract", null, rp);
    ConsumerRecord<String, String> rpFanOut = awaitRecord(vcmsTopic,
        "\"contractCode\":\"" + rp.path("code").asText() + "\"");
    assertEquals("RP", header(rpFanOut, "expense_type"));
    call(HttpMethod.POST, "/trigger/contract/fanout", null, event);
  }

  @Test
  public void j17_manualContractRuns() {
    ObjectNode fauji = contract("C-FJ-000001", ExpenseType.FAUJI, 3);
    call(HttpMethod.POST, "/trigger/fauji/contract", null, Collections.singletonList(fauji));
    // Six books for three days means this fauji contract yields two books a day.
    assertEquals(6, books(ExpenseType.FAUJI, fauji));

    ObjectNode security = contract("C-SC-000001", ExpenseType.SECURITY, 2);
    call(HttpMethod.POST, "/trigger/manpower/contract", null, Collections.singletonList(security));
    // The active billing term is stored with the contract's vendor and with the same expiry millis
    // as the contract.
    ManpowerBillingTerm term =
        manpowerBillingTermRepository.findByContractCodeAndIsActiveIsTrue(security.path("code").asText());
    assertEquals("V-C00003", term.getVendorCode());
    assertEquals(security.path("expiryDate").asLong(), term.getExpiryDate().longValue());

    // a feeder contract: its per-km route is accumulated in monthly batches
    ObjectNode feeder = contract("C-RF-000001", ExpenseType.RLH_FEEDER, 40);
    call(HttpMethod.POST, "/trigger/rlh/contract", null, feeder);
    // The batch is looked up by contract, route code RT-BOM-PNQ-01 and batch start, which equals
    // the contract's effective date.
    assertNotNull(batchChargeMetadataRepository.findBatch(feeder.path("code").asText(), "RT-BOM-PNQ-01",
        feeder.path("effectiveDate").asLong()));

    assertEquals(HttpStatus.UNAUTHORIZED, exchange(VIEWER, HttpMethod.POST, "/trigger/fauji/contract",
        null, Collections.singletonList(fauji)).getStatusCode());
  }

  @Test
  public void j23_vendorSettingUpdate() throws Exception {
    ObjectNode lease = contract("C-OR-000001", ExpenseType.OFFICE_RENT, 1);
    // The lease is reused as a parking-rent contract; its one-day validity gives a single book,
    // taken from the first search result.
    lease.put("expenseType", "PARKING_RENT");
    lease.put("reference", newCode("REF"));
    call(HttpMethod.POST, "/trigger/contract", null, lease);
    String book = call(HttpMethod.POST, "/expense-billing/search", ExpenseType.PARKING_RENT,
        json("{'createdFrom':%d,'createdTo':%d,'contractCodes':['%s']}",
            lease.path("effectiveDate").asLong(), lease.path("expiryDate").asLong(),
            lease.path("code").asText())).path("content").path(0).path("expenseBookCode").asText();
    assertEquals("V-A00001:V-A00001-S-0001", vendorAddress(book));

    // The vendor's current setting is switched to fixed site S-0002 and sent as a
    // VENDOR_SETTING_UPDATE record, with both headers encoded as UTF-8 bytes.
    ObjectNode setting = (ObjectNode) outside(
        "/vendor-setting?vendor-code=V-A00001&expense-type=PARKING_RENT", null).path(0);
    setting.put("vendorSiteApplicability", "FIXED");
    setting.put("vendorFixedSite", "V-A00001:V-A00001-S-0002");
    ProducerRecord<String, String> record =
        new ProducerRecord<>(vcmsTopic, newCode("V-A00001"), setting.toString());
    record.headers().add("payload_type", "VENDOR_SETTING_UPDATE".getBytes(StandardCharsets.UTF_8));
    record.headers().add("expense_type", "PARKING_RENT".getBytes(StandardCharsets.UTF_8));
    // get() blocks until the send is acknowledged, so the await below starts after the record is
    // on the topic.
    kafkaTemplate.send(record).get();
    await("the book to be billed from Bengaluru",
        () -> "V-A00001:V-A00001-S-0002".equals(vendorAddress(book)));

    // Only the event carried the fixed site; after this trigger the book's address is expected to
    // be S-0001 again.
    call(HttpMethod.GET, "/trigger/vendor-setting?vendor-code=V-A00001", ExpenseType.PARKING_RENT,
        null);
    assertEquals("V-A00001:V-A00001-S-0001", vendorAddress(book));
  }

  /**
   * Reads the vendor address code that the parking-rent invoice details report for a book.
   */
  private String vendorAddress(String book) {
    return call(HttpMethod.GET, "/parking_rent/invoice-details/" + book, ExpenseType.PARKING_RENT, null)
        .path("response").path("vendorAddressCode").asText();
  }
}
