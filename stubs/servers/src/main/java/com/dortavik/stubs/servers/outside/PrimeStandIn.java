// Stands in for the company's Prime location master: its hubs ("prime" section of the data file), as bare
// lists, the hub list with name and node type only and the detail list with address and pincode too.
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class PrimeStandIn implements OutsideService {

  private final JsonNode data;
  private final ObjectMapper json;

  /** @param data the "prime" section: hubs */
  public PrimeStandIn(JsonNode data, ObjectMapper json) {
    this.data = data;
    this.json = json;
  }

  @Override
  public void addRoutes(Router router) {
    router.add("GET", "/api/v1/master/location/hub/all", this::hubs);
    router.add("GET", "/api/v1/master/location/hub_detail/all", call -> Reply.ok(data.path("hubs")));
  }

  private Reply hubs(Call call) {
    ArrayNode answer = json.createArrayNode();
    data.path("hubs").forEach(hub -> answer.addObject()
        .put("displayName", hub.path("displayName").asText()).put("nodeType", hub.path("nodeType").asText()));
    return Reply.ok(answer);
  }
}
