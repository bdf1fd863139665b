// Stands in for the company's meta store: states, Zoom locations, pincodes and diesel prices per city and
// date ("meta" section of the data file); maps are keyed and prices picked from the request.
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.LinkedHashSet;
import java.util.Set;

public class MetaStoreStandIn implements OutsideService {

  private final JsonNode data;
  private final ObjectMapper json;

  /** @param data the "meta" section: states, locations, pincodes (by code), dieselPrices */
  public MetaStoreStandIn(JsonNode data, ObjectMapper json) {
    this.data = data;
    this.json = json;
  }

  @Override
  public void addRoutes(Router router) {
    router.add("GET", "/location/all", call -> Reply.response(data.path("locations")));
    router.add("GET", "/states/map", this::states);
    router.add("GET", "/pincodes", this::pincodes);
    router.add("GET", "/dieselmaster/v2", this::dieselPrices);
  }

  /** The states by their Dortavik code, or by ISO code (useiso=true). */
  private Reply states(Call call) {
    String key = Boolean.parseBoolean(call.param("useiso")) ? "isoCode" : "code";
    ObjectNode answer = json.createObjectNode();
    data.path("states").forEach(state -> answer.set(state.path(key).asText(), state));
    return Reply.response(answer);
  }

  private Reply pincodes(Call call) {
    ObjectNode answer = json.createObjectNode();
    for (String code : call.params("code")) {
      if (data.path("pincodes").has(code)) {
        answer.set(code, data.path("pincodes").get(code));
      }
    }
    return Reply.response(answer);
  }

  /**
   * For each city asked (every city of the source if none): the price of the source in force on the date
   * (now if none), i.e. its latest price since then; cities with no such price are listed as unavailable.
   */
  private Reply dieselPrices(Call call) {
    String source = call.param("source");
    long date = call.param("date") == null ? System.currentTimeMillis() : Long.parseLong(call.param("date"));
    Set<String> cities = new LinkedHashSet<>(call.params("city"));
    if (cities.isEmpty()) {
      data.path("dieselPrices").forEach(price -> {
        if (price.path("source").asText().equals(source)) {
          cities.add(price.path("city").asText());
        }
      });
    }
    ObjectNode answer = json.createObjectNode();
    ArrayNode prices = answer.putArray("dieselMasterDTOS");
    ArrayNode unavailable = answer.putArray("rateUnavailable");
    for (String city : cities) {
      JsonNode inForce = null;
      for (JsonNode price : data.path("dieselPrices")) {
        long since = price.path("validSinceMillis").asLong();
        if (price.path("source").asText().equals(source) && price.path("city").asText().equals(city)
            && since <= date && (inForce == null || since > inForce.path("validSinceMillis").asLong())) {
          inForce = price;
        }
      }
      if (inForce == null) {
        unavailable.addObject().put("city", city).put("date", date);
      } else {
        prices.addObject().put("city", city).put("price", inForce.path("price").asDouble())
            .put("validSinceMillis", inForce.path("validSinceMillis").asLong());
      }
    }
    return Reply.response(answer);
  }
}
