// Stands in for the company's vendor contract service (VCMS): the vendor contracts of each expense type with
// their validity and commercials, and the RLH vehicle types ("vcms" section of the data file); contracts are
// found by code, by expense type and by vendor active at a time.
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class VcmsStandIn implements OutsideService {

  private static final String RLH_FEEDER = "RLH_FEEDER";

  private final JsonNode data;

  /** @param data the "vcms" section: contracts (each as its expense type's contract DTO), rlhVehicles */
  public VcmsStandIn(JsonNode data) {
    this.data = data;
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
    return StreamSupport.stream(data.path("contracts").spliterator(), false);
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
