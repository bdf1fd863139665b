// Stands in for the company's vendor management system (VMS): vendors with their sites, addresses, GSTINs,
// spocs, payment and tax details and settings, items and expense components ("vms" section of the data
// file); each answer is looked up or filtered from the request.
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class VmsStandIn implements OutsideService {

  private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
  private static final String VENDOR_POC = "VENDOR_POC";

  private record VendorSite(JsonNode vendor, JsonNode site) { }

  private final JsonNode data;
  private final ObjectMapper json;

  /** @param data the "vms" section: vendors (with sites, payment details, settings), items, expenseComponents */
  public VmsStandIn(JsonNode data, ObjectMapper json) {
    this.data = data;
    this.json = json;
  }

  @Override
  public void addRoutes(Router router) {
    // a GET with a body: Feign's default client (HttpURLConnection) sends it as a POST
    router.add("GET", "/vendor/state/address", this::stateAddresses);
    router.add("POST", "/vendor/state/address", this::stateAddresses);
    router.add("POST", "/vendor/site/card-details", this::cardDetails);
    router.add("GET", "/vendor/search", this::search);
    router.add("GET", "/vendor-setting", this::settings);
    router.add("GET", "/vendor-setting/{vendorcode}", this::setting);
    router.add("GET", "/vendor-setting/all", this::settingsDue);
    router.add("POST", "/vendor/site/get-states", this::siteStates);
    router.add("GET", "/site", this::site);
    router.add("GET", "/vendor", this::vendor);
    router.add("GET", "/vendor/site/spoc-detail", this::siteSpocDetails);
    router.add("GET", "/vendor/site/spoc", this::siteSpocEmails);
    router.add("GET", "/vendor/spoc/{vendorcode}", this::vendorSpocs);
    router.add("POST", "/vendor/site/vendor-details", this::siteVendors);
    router.add("POST", "/vendor/vendor-details", this::vendorNames);
    router.add("GET", "/vendor/address", this::address);
    router.add("POST", "/vendor/site/invoicing-applicable-address", this::invoicingAddresses);
    router.add("POST", "/site/gstin", this::gstins);
    router.add("POST", "/item/validate", this::validateItems);
    router.add("POST", "/item/get-by-code", this::items);
    router.add("GET", "/expense-component", call -> Reply.response(data.path("expenseComponents")));
  }

  /** For each vendor and state asked: the address identifiers of its sites in that state serving the expense. */
  private Reply stateAddresses(Call call) throws IOException {
    String expenseType = call.param("expense-type");
    ArrayNode answer = json.createArrayNode();
    for (JsonNode asked : call.jsonBody()) {
      JsonNode vendor = vendor(asked.path("vendorCode").asText());
      if (vendor == null) {
        continue;
      }
      String stateCode = asked.path("stateCode").asText();
      ArrayNode identifiers = json.createArrayNode();
      for (JsonNode site : vendor.path("sites")) {
        if (stateCode.equals(site.path("billing").path("state").asText()) && expense(site, expenseType) != null) {
          identifiers.add(addressIdentifier(vendor, site));
        }
      }
      answer.addObject().put("vendorCode", code(vendor)).put("stateCode", stateCode)
          .set("addressIdentifiers", identifiers);
    }
    return Reply.response(answer);
  }

  /** The fuel cards of the sites asked (each site once) that hold any for the expense. */
  private Reply cardDetails(Call call) throws IOException {
    ArrayNode answer = json.createArrayNode();
    for (String siteCode : new LinkedHashSet<>(strings(call.jsonBody()))) {
      VendorSite found = site(siteCode);
      JsonNode expense = found == null ? null : expense(found.site(), call.param("expense-type"));
      if (expense != null && expense.path("expenseAttributes").path("cardDetails").size() > 0) {
        answer.addObject().put("siteCode", siteCode).set("fuelAttributesDTO", expense.get("expenseAttributes"));
      }
    }
    return Reply.response(answer);
  }

  /** Vendors whose code, name or legal name holds the pattern (any case). */
  private Reply search(Call call) {
    String pattern = Objects.toString(call.param("pattern"), "").toLowerCase();
    ArrayNode answer = json.createArrayNode();
    for (JsonNode vendor : data.path("vendors")) {
      String name = vendor.path("name").asText();
      String legalName = vendor.path("vendorBasicDetails").path("legalEntityName").asText();
      if ((code(vendor) + "\n" + name + "\n" + legalName).toLowerCase().contains(pattern)) {
        answer.addObject().put("code", code(vendor)).put("name", name).put("legalEntityName", legalName);
      }
    }
    return Reply.response(answer);
  }

  private Reply settings(Call call) {
    List<String> vendorCodes = call.params("vendor-code");
    List<String> expenseTypes = call.params("expense-type");
    ArrayNode answer = json.createArrayNode();
    for (JsonNode vendor : data.path("vendors")) {
      if (vendorCodes.contains(code(vendor))) {
        for (ObjectNode setting : settings(vendor)) {
          if (expenseTypes.contains(setting.path("expenseType").asText())) {
            answer.add(setting);
          }
        }
      }
    }
    return Reply.response(answer);
  }

  private Reply setting(Call call) {
    JsonNode vendor = vendor(call.pathVariable("vendorcode"));
    if (vendor != null) {
      for (ObjectNode setting : settings(vendor)) {
        if (setting.path("expenseType").asText().equals(call.header("Expense"))) {
          return Reply.response(setting);
        }
      }
    }
    return Reply.response(null);
  }

  /** The settings whose billing cycle closes on the trigger day (of this month, in IST). */
  private Reply settingsDue(Call call) {
    int triggerDay = Integer.parseInt(call.param("triggerDay"));
    boolean endOfMonth = Boolean.parseBoolean(call.param("endOFMonth"));
    ArrayNode answer = json.createArrayNode();
    for (JsonNode vendor : data.path("vendors")) {
      for (ObjectNode setting : settings(vendor)) {
        if (isDue(setting, triggerDay, endOfMonth)) {
          answer.add(setting);
        }
      }
    }
    return Reply.response(answer);
  }

  private static boolean isDue(JsonNode setting, int triggerDay, boolean endOfMonth) {
    int cycleDay = setting.path("billingCycleDay").asInt();
    switch (setting.path("billingCycle").asText()) {
      case "DAILY":
        return true;
      case "WEEKLY":
        return LocalDate.now(IST).withDayOfMonth(triggerDay).getDayOfWeek().getValue() == cycleDay;
      case "FORTNIGHTLY":
        return closesOn(cycleDay, triggerDay, endOfMonth) || closesOn(15 + cycleDay, triggerDay, endOfMonth);
      case "MONTHLY":
        return closesOn(cycleDay, triggerDay, endOfMonth);
      default:
        return false;
    }
  }

  /** A cycle day past the end of a short month closes on its last day. */
  private static boolean closesOn(int cycleDay, int triggerDay, boolean endOfMonth) {
    return cycleDay == triggerDay || (endOfMonth && cycleDay > triggerDay);
  }

  /** Site code to the state (ISO code) of its billing address. */
  private Reply siteStates(Call call) throws IOException {
    ObjectNode answer = json.createObjectNode();
    for (String siteCode : strings(call.jsonBody())) {
      VendorSite found = site(siteCode);
      if (found != null) {
        answer.set(siteCode, found.site().path("billing").path("state"));
      }
    }
    return Reply.response(answer);
  }

  private Reply site(Call call) {
    VendorSite found = site(call.param("siteCode"));
    return Reply.response(found == null ? null : siteDTO(found.vendor(), found.site()));
  }

  private Reply vendor(Call call) {
    JsonNode vendor = vendor(call.param("vendorCode"));
    if (vendor == null) {
      return Reply.response(null);
    }
    ObjectNode answer = json.createObjectNode();
    answer.set("vendorBasicDetails", vendor.path("vendorBasicDetails"));
    ArrayNode sites = answer.putArray("sites");
    vendor.path("sites").forEach(site -> sites.add(siteDTO(vendor, site)));
    answer.set("paymentDetailDTOS", vendor.path("paymentDetailDTOS"));
    return Reply.response(answer);
  }

  /** Every spoc (vendor's and Dortavik's) of the sites asked, for the expense. */
  private Reply siteSpocDetails(Call call) {
    ArrayNode answer = json.createArrayNode();
    for (String siteCode : call.params("siteCodes")) {
      VendorSite found = site(siteCode);
      JsonNode expense = found == null ? null : expense(found.site(), call.param("expense-type"));
      if (expense != null) {
        for (JsonNode spoc : expense.path("siteSpocs")) {
          answer.addObject().put("siteCode", siteCode).put("spocType", spoc.path("spocType").asText())
              .put("name", spoc.path("name").asText()).put("email", spoc.path("email").asText())
              .put("phoneNumber", spoc.path("phoneNumber").asText());
        }
      }
    }
    return Reply.response(answer);
  }

  /** The e-mail addresses of the vendor's own spocs of a site, for the expense. */
  private Reply siteSpocEmails(Call call) {
    Set<String> emails = new LinkedHashSet<>();
    VendorSite found = site(call.param("site-code"));
    JsonNode expense = found == null ? null : expense(found.site(), call.param("expense-type"));
    if (expense != null) {
      for (JsonNode spoc : expense.path("siteSpocs")) {
        if (VENDOR_POC.equals(spoc.path("spocType").asText())) {
          emails.add(spoc.path("email").asText());
        }
      }
    }
    return Reply.response(emails);
  }

  /** The vendor's own spocs over all its sites serving the expense. */
  private Reply vendorSpocs(Call call) {
    ArrayNode answer = json.createArrayNode();
    Set<String> seen = new LinkedHashSet<>();
    JsonNode vendor = vendor(call.pathVariable("vendorcode"));
    for (JsonNode site : vendor == null ? json.createArrayNode() : vendor.path("sites")) {
      JsonNode expense = expense(site, call.param("expense-type"));
      for (JsonNode spoc : expense == null ? json.createArrayNode() : expense.path("siteSpocs")) {
        if (VENDOR_POC.equals(spoc.path("spocType").asText()) && seen.add(spoc.path("email").asText())) {
          answer.addObject().put("name", spoc.path("name").asText()).put("email", spoc.path("email").asText());
        }
      }
    }
    return Reply.response(answer);
  }

  private Reply siteVendors(Call call) throws IOException {
    ArrayNode answer = json.createArrayNode();
    for (String siteCode : strings(call.jsonBody())) {
      VendorSite found = site(siteCode);
      if (found != null) {
        answer.addObject().put("siteCode", siteCode)
            .put("legalEntityName", found.vendor().path("vendorBasicDetails").path("legalEntityName").asText());
      }
    }
    return Reply.response(answer);
  }

  /** Code and name of the vendors asked that have a site serving the expense. */
  private Reply vendorNames(Call call) throws IOException {
    ArrayNode answer = json.createArrayNode();
    for (String vendorCode : strings(call.jsonBody())) {
      JsonNode vendor = vendor(vendorCode);
      if (vendor != null && servesExpense(vendor, call.param("expense-type"))) {
        answer.addObject().put("vendorCode", vendorCode).put("vendorName", vendor.path("name").asText());
      }
    }
    return Reply.response(answer);
  }

  private Reply address(Call call) {
    VendorSite found = addressed(call.param("address-identifier"));
    if (found == null || expense(found.site(), call.param("expense-type")) == null) {
      return Reply.response(null);
    }
    ObjectNode answer = json.createObjectNode();
    answer.set("billingAddressDTO", found.site().path("billing"));
    return Reply.response(answer);
  }

  /** The address codes asked whose site has invoicing allowed for the expense. */
  private Reply invoicingAddresses(Call call) throws IOException {
    ArrayNode answer = json.createArrayNode();
    for (String addressCode : strings(call.jsonBody())) {
      VendorSite found = addressed(addressCode);
      JsonNode expense = found == null ? null : expense(found.site(), call.param("expense-type"));
      if (expense != null && expense.path("siteExpenseActionDTO").path("allowInvoicing").asBoolean()) {
        answer.add(addressCode);
      }
    }
    return Reply.response(answer);
  }

  /** Address code to the GSTIN of its site. */
  private Reply gstins(Call call) throws IOException {
    ObjectNode answer = json.createObjectNode();
    for (String addressCode : strings(call.jsonBody())) {
      VendorSite found = addressed(addressCode);
      if (found != null && found.site().hasNonNull("gstin")) {
        answer.set(addressCode, found.site().get("gstin"));
      }
    }
    return Reply.response(answer);
  }

  /** True if every item asked is in the item master with the details given. */
  private Reply validateItems(Call call) throws IOException {
    boolean valid = true;
    for (JsonNode asked : call.jsonBody()) {
      JsonNode item = item(asked.path("itemCode").asText());
      valid &= item != null && sameDetails(asked, item);
    }
    return Reply.response(valid);
  }

  private static boolean sameDetails(JsonNode asked, JsonNode item) {
    Iterator<Map.Entry<String, JsonNode>> fields = asked.fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> field = fields.next();
      if (!field.getValue().isNull() && !field.getValue().equals(item.path(field.getKey()))) {
        return false;
      }
    }
    return true;
  }

  private Reply items(Call call) throws IOException {
    ArrayNode answer = json.createArrayNode();
    for (String itemCode : strings(call.jsonBody())) {
      JsonNode item = item(itemCode);
      if (item != null) {
        answer.add(item);
      }
    }
    return Reply.response(answer);
  }

  private JsonNode vendor(String vendorCode) {
    for (JsonNode vendor : data.path("vendors")) {
      if (code(vendor).equals(vendorCode)) {
        return vendor;
      }
    }
    return null;
  }

  private VendorSite site(String siteCode) {
    for (JsonNode vendor : data.path("vendors")) {
      for (JsonNode site : vendor.path("sites")) {
        if (site.path("code").asText().equals(siteCode)) {
          return new VendorSite(vendor, site);
        }
      }
    }
    return null;
  }

  /** The site of an address identifier ("vendor-code:site-code"). */
  private VendorSite addressed(String addressIdentifier) {
    String[] parts = String.valueOf(addressIdentifier).split(":");
    VendorSite found = parts.length == 2 ? site(parts[1]) : null;
    return found != null && code(found.vendor()).equals(parts[0]) ? found : null;
  }

  private JsonNode item(String itemCode) {
    for (JsonNode item : data.path("items")) {
      if (item.path("itemCode").asText().equals(itemCode)) {
        return item;
      }
    }
    return null;
  }

  private static JsonNode expense(JsonNode site, String expenseType) {
    for (JsonNode expense : site.path("siteExpenseDTOs")) {
      if (expense.path("expenseType").asText().equals(expenseType)) {
        return expense;
      }
    }
    return null;
  }

  private static boolean servesExpense(JsonNode vendor, String expenseType) {
    for (JsonNode site : vendor.path("sites")) {
      if (expense(site, expenseType) != null) {
        return true;
      }
    }
    return false;
  }

  private static String code(JsonNode vendor) {
    return vendor.path("vendorBasicDetails").path("code").asText();
  }

  private static String addressIdentifier(JsonNode vendor, JsonNode site) {
    return code(vendor) + ":" + site.path("code").asText();
  }

  /** A site as VMS serves it: each expense's payment detail is the vendor's account it names. */
  private ObjectNode siteDTO(JsonNode vendor, JsonNode site) {
    ObjectNode answer = site.deepCopy();
    for (JsonNode expense : answer.path("siteExpenseDTOs")) {
      JsonNode taxDetails = expense.path("taxDetails");
      String identifier = taxDetails.path("paymentDetail").path("paymentIdentifier").asText();
      for (JsonNode paymentDetail : vendor.path("paymentDetailDTOS")) {
        if (paymentDetail.path("paymentIdentifier").asText().equals(identifier)) {
          ((ObjectNode) taxDetails).set("paymentDetail", paymentDetail);
        }
      }
    }
    return answer;
  }

  /** The vendor's settings, one per expense type that each entry of the data lists. */
  private List<ObjectNode> settings(JsonNode vendor) {
    List<ObjectNode> settings = new ArrayList<>();
    for (JsonNode entry : vendor.path("settings")) {
      for (JsonNode expenseType : entry.path("expenseTypes")) {
        ObjectNode setting = json.createObjectNode();
        setting.put("vendorCode", code(vendor));
        setting.set("expenseType", expenseType);
        entry.fields().forEachRemaining(field -> {
          if (!field.getKey().equals("expenseTypes")) {
            setting.set(field.getKey(), field.getValue());
          }
        });
        settings.add(setting);
      }
    }
    return settings;
  }

  private static List<String> strings(JsonNode array) {
    List<String> strings = new ArrayList<>();
    array.forEach(node -> strings.add(node.asText()));
    return strings;
  }
}
