// Stands in for the company's vendor contract service (VCMS): the vendor contracts of each expense type with
// their validity and commercials, and the RLH vehicle types ("vcms" section of the data file), and the contracts
// published on its Kafka topic of contract events; contracts are found by code, by expense type and by vendor
// active at a time.
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcmsStandIn implements OutsideService {

  private static final Logger log = LoggerFactory.getLogger(VcmsStandIn.class);

  private static final String RLH_FEEDER = "RLH_FEEDER";

  private final JsonNode data;
  private final ObjectMapper json;
  private final List<JsonNode> published = new CopyOnWriteArrayList<>();

  /** @param data the "vcms" section: contracts (each as its expense type's contract DTO), rlhVehicles */
  public VcmsStandIn(JsonNode data, ObjectMapper json) {
    this.data = data;
    this.json = json;
  }

  /** Keeps a contract published on the topic (a contract DTO) as the latest state of its contract. */
  public void keep(String value) {
    try {
      JsonNode contract = json.readTree(value);
      if (contract.hasNonNull("code") && contract.hasNonNull("expenseType")) {
        published.removeIf(kept -> kept.path("code").equals(contract.path("code")));
        published.add(contract);
      }
    } catch (IOException e) {
      log.warn("Skipped an event that is not a contract: {}", value);
    }
  }

  @Override
  public void addRoutes(Router router) {
    router.add("GET", "/contract/rent/profile", this::rentProfile);
    router.add("GET", "/contract/view/{contractCode}", this::view);
    router.add("GET", "/contract/view/latest", this::latest);
    router.add("GET", "/contract/rlh/{vendor-code}/active", this::activeRlh);
    router.add("GET", "/active-by-timestamp", this::activeCodes);
    router.add("GET", "/rlh/vehicle", call -> Reply.response(data.path("rlhVehicles")));
  }

  private Reply rentProfile(Call call) {
    JsonNode found = latestWhere(contract -> contract.path("code").asText().equals(call.param("contract-code"))
        && contract.has("rentContractProfileDTO"));
    return Reply.response(found == null ? null : found.get("rentContractProfileDTO"));
  }

  private Reply view(Call call) {
    return Reply.response(latestWhere(contract -> ofExpense(contract, call.header("expense"))
        && contract.path("code").asText().equals(call.pathVariable("contractCode"))));
  }

  /** Of the contracts asked, the one of the expense type that took effect last. */
  private Reply latest(Call call) {
    List<String> codes = call.params("contractCodes");
    return Reply.response(latestWhere(contract -> codes.contains(contract.path("code").asText())
        && ofExpense(contract, call.header("expenseType"))));
  }

  /** The vendor's RLH/feeder contract in force at the time asked (now if none). */
  private Reply activeRlh(Call call) {
    String expenseType = call.header("expenseType") == null ? RLH_FEEDER : call.header("expenseType");
    long timestamp = timestamp(call);
    return Reply.response(latestWhere(contract -> ofExpense(contract, expenseType)
        && ofVendor(contract, call.pathVariable("vendor-code")) && inForce(contract, timestamp)));
  }

  /** The codes of the vendor's contracts of the expense type in force at the time asked (a bare list). */
  private Reply activeCodes(Call call) {
    long timestamp = timestamp(call);
    return Reply.ok(contracts()
        .filter(contract -> ofExpense(contract, call.param("expense-type"))
            && ofVendor(contract, call.param("vendor-code")) && inForce(contract, timestamp))
        .map(contract -> contract.path("code").asText()).toList());
  }

  private Stream<JsonNode> contracts() {
    return Stream.concat(published.stream(), StreamSupport.stream(data.path("contracts").spliterator(), false)
        .filter(contract -> published.stream().noneMatch(kept -> kept.path("code").equals(contract.path("code")))));
  }

  private JsonNode latestWhere(Predicate<JsonNode> filter) {
    return contracts().filter(filter)
        .max(Comparator.comparingLong(contract -> contract.path("effectiveDate").asLong())).orElse(null);
  }

  private static boolean ofExpense(JsonNode contract, String expenseType) {
    return contract.path("expenseType").asText().equals(expenseType);
  }

  /** A contract's vendors: those its profile, commercials or rentals name. */
  private static boolean ofVendor(JsonNode contract, String vendorCode) {
    return contract.findValuesAsText("vendorCode").contains(vendorCode);
  }

  private static boolean inForce(JsonNode contract, long timestamp) {
    return !"DISCARDED".equals(contract.path("status").asText())
        && contract.path("effectiveDate").asLong() <= timestamp
        && (!contract.hasNonNull("expiryDate") || timestamp <= contract.get("expiryDate").asLong());
  }

  private static long timestamp(Call call) {
    return call.param("timestamp") == null ? System.currentTimeMillis() : Long.parseLong(call.param("timestamp"));
  }
}
