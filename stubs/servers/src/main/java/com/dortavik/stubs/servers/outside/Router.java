// Part of the outside-services HTTP stand-in (it stands in for the company's outside servers): sends each
// request to the route of its method and path ("/vendor/spoc/{vendorcode}" style templates).
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Router implements HttpHandler {

  private static final Logger log = LoggerFactory.getLogger(Router.class);

  private record Entry(String method, String[] segments, int variables, Route route) { }

  private final List<Entry> entries = new ArrayList<>();
  private final ObjectMapper json;

  public Router(ObjectMapper json) {
    this.json = json;
  }

  public void add(String method, String path, Route route) {
    String[] segments = segments(path);
    int variables = (int) Arrays.stream(segments).filter(Router::isVariable).count();
    entries.add(new Entry(method, segments, variables, route));
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String[] path = segments(exchange.getRequestURI().getPath());
      Entry found = null;
      boolean pathKnown = false;
      for (Entry entry : entries) {
        if (matches(entry.segments(), path)) {
          pathKnown = true;
          if (entry.method().equals(exchange.getRequestMethod())
              && (found == null || entry.variables() < found.variables())) {
            found = entry;
          }
        }
      }
      Reply reply;
      if (found == null) {
        reply = new Reply(pathKnown ? 405 : 404, Map.of("error", pathKnown ? "Method Not Allowed" : "Not Found"));
      } else {
        Map<String, String> variables = new HashMap<>();
        for (int i = 0; i < path.length; i++) {
          if (isVariable(found.segments()[i])) {
            String segment = found.segments()[i];
            variables.put(segment.substring(1, segment.length() - 1), path[i]);
          }
        }
        Call call = new Call(exchange, variables, Call.parse(exchange.getRequestURI().getRawQuery()),
            exchange.getRequestBody().readAllBytes(), json);
        try {
          reply = found.route().answer(call);
        } catch (IOException e) {
          reply = new Reply(400, Map.of("error", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
          log.warn("{} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
          reply = new Reply(500, Map.of("error", String.valueOf(e.getMessage())));
        }
      }
      byte[] bytes = json.writeValueAsBytes(reply.body());
      exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
      exchange.sendResponseHeaders(reply.status(), bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }

  private static boolean matches(String[] template, String[] path) {
    if (template.length != path.length) {
      return false;
    }
    for (int i = 0; i < path.length; i++) {
      if (!isVariable(template[i]) && !template[i].equals(path[i])) {
        return false;
      }
    }
    return true;
  }

  private static boolean isVariable(String segment) {
    return segment.startsWith("{") && segment.endsWith("}");
  }

  private static String[] segments(String path) {
    return Arrays.stream(path.split("/")).filter(segment -> !segment.isEmpty()).toArray(String[]::new);
  }
}
