// Stands in for the company's Zoom billing service: the booked consignments of each business ("zoom" section
// of the data file), looked up by consignment note.
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import java.util.List;

public class ZoomStandIn implements OutsideService {

  private final JsonNode data;
  private final ObjectMapper json;

  /** @param data the "zoom" section: consignments by business (service type) */
  public ZoomStandIn(JsonNode data, ObjectMapper json) {
    this.data = data;
    this.json = json;
  }

  @Override
  public void addRoutes(Router router) {
    router.add("GET", "/master/cnbook", this::consignments);
  }

  private Reply consignments(Call call) {
    List<String> cnotes = call.params("consignmentCodes");
    String business = call.header("Business");
    ArrayNode answer = json.createArrayNode();
    for (JsonNode consignment : business == null ? json.createArrayNode() : data.path("consignments").path(business)) {
      if (cnotes.contains(consignment.path("cnote").asText())) {
        answer.add(consignment);
      }
    }
    return Reply.response(answer);
  }
}
