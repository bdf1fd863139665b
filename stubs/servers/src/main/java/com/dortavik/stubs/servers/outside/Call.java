// Part of the outside-services HTTP stand-in (it stands in for the company's outside servers): one request
// as a route sees it.
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record Call(HttpExchange exchange, Map<String, String> pathVariables,
    Map<String, List<String>> query, byte[] body, ObjectMapper json) {

  public String header(String name) {
    return exchange.getRequestHeaders().getFirst(name);
  }

  public String pathVariable(String name) {
    return pathVariables.get(name);
  }

  /** A query parameter, or null. */
  public String param(String name) {
    List<String> values = params(name);
    return values.isEmpty() ? null : values.get(0);
  }

  /** Every value of a query parameter; comma-separated values are split as Spring MVC does. */
  public List<String> params(String name) {
    List<String> values = new ArrayList<>();
    for (String value : query.getOrDefault(name, List.of())) {
      for (String part : value.split(",")) {
        if (!part.isEmpty()) {
          values.add(part);
        }
      }
    }
    return values;
  }

  /** The fields of an application/x-www-form-urlencoded body. */
  public Map<String, List<String>> form() {
    return parse(new String(body, StandardCharsets.UTF_8));
  }

  public JsonNode jsonBody() throws IOException {
    return body.length == 0 ? MissingNode.getInstance() : json.readTree(body);
  }

  static Map<String, List<String>> parse(String encoded) {
    Map<String, List<String>> fields = new LinkedHashMap<>();
    if (encoded == null || encoded.isEmpty()) {
      return fields;
    }
    for (String pair : encoded.split("&")) {
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      fields.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }
    return fields;
  }
}
