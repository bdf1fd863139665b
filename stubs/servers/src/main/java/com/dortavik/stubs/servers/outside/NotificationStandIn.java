// Stands in for the company's notification service: keeps every e-mail and SMS it is sent in an outbox
// folder (one JSON file each, attachments included) and lists them, oldest first, on GET /_outbox.
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public class NotificationStandIn implements OutsideService {

  private static final int SUCCESS = 200;
  private static final int INVALID = 400;

  private final Path outbox;
  private final ObjectMapper json;
  private final AtomicLong sequence = new AtomicLong();

  public NotificationStandIn(Path outbox, ObjectMapper json) throws IOException {
    this.outbox = Files.createDirectories(outbox);
    this.json = json;
  }

  @Override
  public void addRoutes(Router router) {
    router.add("POST", "/api/v1/email/send", this::email);
    router.add("POST", "/api/v1/sms", this::sms);
    router.add("GET", "/_outbox", this::outbox);
  }

  private Reply email(Call call) throws IOException {
    JsonNode request = call.jsonBody();
    List<String> errors = new ArrayList<>();
    if (texts(request.path("to")).isEmpty()) {
      errors.add("to: at least one recipient is required");
    }
    for (String field : List.of("to", "cc", "replyTo")) {
      for (String address : texts(request.path(field))) {
        if (!address.matches("[^@\\s]+@[^@\\s]+")) {
          errors.add(field + ": not an e-mail address: " + address);
        }
      }
    }
    Map<String, Object> answer = new LinkedHashMap<>();
    if (!errors.isEmpty()) {
      answer.put("code", INVALID);
      answer.put("message", "Validation failed");
      answer.put("validationErrors", errors.stream().map(error -> Map.of("message", error)).toList());
      return Reply.ok(answer);
    }
    ObjectNode message = message("email", call);
    request.fields().forEachRemaining(field -> {
      if (!field.getKey().equals("attachmentList")) {
        message.set(field.getKey(), field.getValue());
      }
    });
    ArrayNode attachments = message.putArray("attachments");
    for (JsonNode attachment : request.path("attachmentList")) {
      attachments.addObject()
          .put("name", attachment.path("name").asText(null))
          .put("type", attachment.path("type").asText(null))
          .put("content", attachment.path("data").asText(null));
    }
    String id = store(message);
    answer.put("code", SUCCESS);
    answer.put("message", "Email accepted");
    answer.put("messageId", id);
    answer.put("validationErrors", List.of());
    return Reply.ok(answer);
  }

  private Reply sms(Call call) throws IOException {
    JsonNode request = call.jsonBody();
    Map<String, Object> answer = new LinkedHashMap<>();
    if (texts(request.path("phoneNumbers")).isEmpty() || request.path("message").asText().isBlank()) {
      answer.put("code", INVALID);
      answer.put("message", "phoneNumbers and message are required");
      return Reply.ok(answer);
    }
    ObjectNode message = message("sms", call);
    message.set("phoneNumbers", request.path("phoneNumbers"));
    message.set("message", request.path("message"));
    message.set("confidential", request.path("confidential"));
    answer.put("code", SUCCESS);
    answer.put("message", "Sms accepted");
    answer.put("messageId", store(message));
    return Reply.ok(answer);
  }

  private Reply outbox(Call call) throws IOException {
    ArrayNode messages = json.createArrayNode();
    try (Stream<Path> files = Files.list(outbox)) {
      for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
        messages.add(json.readTree(file.toFile()));
      }
    }
    return Reply.ok(messages);
  }

  private ObjectNode message(String kind, Call call) {
    long now = System.currentTimeMillis();
    ObjectNode message = json.createObjectNode();
    message.put("id", String.format("%013d-%06d-%s", now, sequence.incrementAndGet(), kind));
    message.put("kind", kind);
    message.put("receivedAt", now);
    message.put("userAgent", call.header("X-User-Agent"));
    return message;
  }

  private String store(ObjectNode message) throws IOException {
    String id = message.get("id").asText();
    Path temporary = outbox.resolve(id + ".tmp");
    json.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), message);
    Files.move(temporary, outbox.resolve(id + ".json"));
    return id;
  }

  private static List<String> texts(JsonNode array) {
    List<String> texts = new ArrayList<>();
    array.forEach(node -> texts.add(node.asText()));
    return texts;
  }
}
