// Stands in for the company's outside HTTP services (SSO, notification, audit, VMS, vendor contracts, meta
// store, Prime locations, Zoom billing) that the services call:
// one HTTP server on 127.0.0.1 answering from one data file, each outside service reading its own section.
package com.dortavik.stubs.servers;

import com.dortavik.stubs.servers.outside.AuditStandIn;
import com.dortavik.stubs.servers.outside.MetaStoreStandIn;
import com.dortavik.stubs.servers.outside.NotificationStandIn;
import com.dortavik.stubs.servers.outside.OutsideService;
import com.dortavik.stubs.servers.outside.PrimeStandIn;
import com.dortavik.stubs.servers.outside.Router;
import com.dortavik.stubs.servers.outside.SsoStandIn;
import com.dortavik.stubs.servers.outside.TopicFollower;
import com.dortavik.stubs.servers.outside.VcmsStandIn;
import com.dortavik.stubs.servers.outside.VmsStandIn;
import com.dortavik.stubs.servers.outside.ZoomStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Options (all optional): --port=8090 --data=stubs/data/outside-services.json
 * --outbox=stubs/.run/outbox --kafka=127.0.0.1:9092 --audit-topic=audit.topic --vcms-topic=vcms.events
 */
public final class OutsideServicesStandIn {

  private static final Logger log = LoggerFactory.getLogger(OutsideServicesStandIn.class);

  private OutsideServicesStandIn() { }

  public static void main(String[] args) throws Exception {
    Map<String, String> options = new HashMap<>(Map.of(
        "port", "8090",
        "data", "stubs/data/outside-services.json",
        "outbox", "stubs/.run/outbox",
        "kafka", "127.0.0.1:9092",
        "audit-topic", "audit.topic",
        "vcms-topic", "vcms.events"));
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (!arg.startsWith("--") || eq < 0 || !options.containsKey(arg.substring(2, eq))) {
        throw new IllegalArgumentException("Unknown option " + arg + "; known: " + options.keySet());
      }
      options.put(arg.substring(2, eq), arg.substring(eq + 1));
    }
    ObjectMapper json = new ObjectMapper();
    JsonNode data = json.readTree(new File(options.get("data")));

    AuditStandIn audit = new AuditStandIn(json, options.get("kafka"), options.get("audit-topic"));
    VcmsStandIn vcms = new VcmsStandIn(data.path("vcms"), json);
    List<OutsideService> services = List.of(
        new SsoStandIn(data.path("sso")),
        new NotificationStandIn(Path.of(options.get("outbox")), json),
        audit,
        new VmsStandIn(data.path("vms"), json),
        vcms,
        new MetaStoreStandIn(data.path("meta"), json),
        new PrimeStandIn(data.path("prime"), json),
        new ZoomStandIn(data.path("zoom"), json));
    Router router = new Router(json);
    services.forEach(service -> service.addRoutes(router));

    int port = Integer.parseInt(options.get("port"));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", router);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    audit.startConsumer();
    new TopicFollower(options.get("kafka"), options.get("vcms-topic"), "vcms-stand-in", vcms::keep).start();
    log.info("Outside-services stand-in listening on 127.0.0.1:{}", port);
  }
}
