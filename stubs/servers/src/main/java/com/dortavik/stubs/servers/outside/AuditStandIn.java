// Stands in for the company's audit service: consumes the audit logs the services publish on Kafka,
// keeps them, and serves them back (filtered by app, asset class and asset id, newest first, paged).
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditStandIn implements OutsideService {

  private static final Logger log = LoggerFactory.getLogger(AuditStandIn.class);

  private record Kept(long order, JsonNode log) { }

  private final List<Kept> logs = new ArrayList<>();
  private final ObjectMapper json;
  private final String bootstrap;
  private final String topic;

  public AuditStandIn(ObjectMapper json, String bootstrap, String topic) {
    this.json = json;
    this.bootstrap = bootstrap;
    this.topic = topic;
  }

  @Override
  public void addRoutes(Router router) {
    router.add("POST", "/audit/v2/retrieve", this::retrieve);
  }

  /** Consumes the topic on a background thread, waiting quietly while Kafka is not up. */
  public void startConsumer() {
    new TopicFollower(bootstrap, topic, "audit-stand-in", this::keep).start();
  }

  private Reply retrieve(Call call) throws IOException {
    JsonNode filter = call.jsonBody();
    int page = Integer.parseInt(call.param("page") == null ? "0" : call.param("page"));
    int size = Integer.parseInt(call.param("size") == null ? "20" : call.param("size"));
    if (page < 0 || size < 1) {
      return Reply.failure(400, "page must be 0 or more and size 1 or more");
    }
    List<Kept> found;
    synchronized (logs) {
      found = logs.stream()
          .filter(kept -> matches(filter, kept.log(), "appId")
              && matches(filter, kept.log(), "assetClass") && matches(filter, kept.log(), "assetId"))
          .sorted(Comparator.comparingLong((Kept kept) -> kept.log().path("createdAt").asLong())
              .thenComparingLong(Kept::order).reversed())
          .toList();
    }
    List<Map<String, Object>> auditData = found.stream().skip((long) page * size).limit(size)
        .map(kept -> auditData(kept.log())).toList();
    Map<String, Object> trail = new LinkedHashMap<>();
    trail.put("auditData", auditData);
    trail.put("totalElements", found.size());
    return Reply.success(trail);
  }

  private static boolean matches(JsonNode filter, JsonNode log, String field) {
    return !filter.hasNonNull(field) || filter.get(field).asText().equals(log.path(field).asText(null));
  }

  /** One audit log as the services read it: its changed fields with their old and new values. */
  private static Map<String, Object> auditData(JsonNode log) {
    JsonNode names = log.path("assetPropertyNames");
    JsonNode oldState = log.path("assetOldState");
    JsonNode newState = log.path("assetNewState");
    List<Map<String, Object>> payload = new ArrayList<>();
    for (JsonNode index : log.path("assetDirtyProperties")) {
      int i = index.asInt();
      Map<String, Object> change = new LinkedHashMap<>();
      change.put("fieldName", names.path(i).asText(null));
      change.put("oldValue", value(oldState.path(i)));
      change.put("newValue", value(newState.path(i)));
      payload.add(change);
    }
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("assetId", log.path("assetId").asText(null));
    data.put("payload", payload);
    data.put("createdAt", log.hasNonNull("createdAt") ? log.get("createdAt").asLong() : null);
    data.put("createdBy", log.path("createdBy").asText(null));
    return data;
  }

  private static String value(JsonNode node) {
    if (node.isMissingNode() || node.isNull()) {
      return null;
    }
    return node.isValueNode() ? node.asText() : node.toString();
  }

  private void keep(String value) {
    try {
      JsonNode auditLog = json.readTree(value);
      synchronized (logs) {
        logs.add(new Kept(logs.size(), auditLog));
      }
    } catch (IOException e) {
      log.warn("Skipped an audit record that is not JSON: {}", e.getMessage());
    }
  }
}
