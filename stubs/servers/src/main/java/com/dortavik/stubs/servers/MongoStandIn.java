// Stands in for the MongoDB server of the services: an in-memory mongo-java-server that also
// authenticates one user with SCRAM-SHA-1 (the mechanism the 3.6 driver picks), in any database.
package com.dortavik.stubs.servers;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All data lives in memory, so unlike a MongoDB server every database and collection is lost when
 * the process stops.
 */
public class MongoStandIn extends MemoryBackend {

  private static final Logger log = LoggerFactory.getLogger(MongoStandIn.class);
  private static final int ITERATIONS = 10000;

  private final String user;
  private final String password;
  private final SecureRandom random = new SecureRandom();
  private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

  /** One SCRAM exchange on one connection. */
  private static class Conversation {
    String clientFirstBare;
    String serverFirst;
    String nonce;
    byte[] salt;
    boolean verified;
  }

  public MongoStandIn(String user, String password) {
    this.user = user;
    this.password = password;
  }

  /** Args: user password [port]. */
  public static void main(String[] args) {
    int port = args.length > 2 ? Integer.parseInt(args[2]) : 27017;
    MongoServer server = new MongoServer(new MongoStandIn(args[0], args[1]));
    server.bind("127.0.0.1", port);
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
    log.info("Mongo stand-in on 127.0.0.1:{}, user {}", port, args[0]);
  }

  @Override
  public Document handleCommand(Channel channel, String database, String command, Document query) {
    if (command.equalsIgnoreCase("saslStart")) {
      return saslStart(channel, query);
    }
    if (command.equalsIgnoreCase("saslContinue")) {
      return saslContinue(channel, query);
    }
    return super.handleCommand(channel, database, command, query);
  }

  @Override
  public void handleClose(Channel channel) {
    conversations.remove(channel);
    super.handleClose(channel);
  }

  private Document saslStart(Channel channel, Document query) {
    // Accepts SCRAM-SHA-1 only and answers any other mechanism with BadValue, where a MongoDB
    // server also offers other mechanisms.
    if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
      return error(2, "BadValue", "Unsupported mechanism " + query.get("mechanism"));
    }
    String clientFirst = payload(query);
    Conversation c = new Conversation();
    c.clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
    Map<String, String> fields = fields(c.clientFirstBare);
    // Checks only the user name and ignores the database being authenticated against, where
    // MongoDB looks the user up in that database.
    if (!user.equals(fields.get("n"))) {
      return authenticationFailed();
    }
    byte[] serverNonce = new byte[24];
    random.nextBytes(serverNonce);
    c.nonce = fields.get("r") + Base64.getEncoder().encodeToString(serverNonce);
    // Each exchange draws a fresh random salt, unlike MongoDB, which stores one salt per user and
    // sends the same salt on every login.
    c.salt = new byte[16];
    random.nextBytes(c.salt);
    c.serverFirst = "r=" + c.nonce + ",s=" + Base64.getEncoder().encodeToString(c.salt) + ",i=" + ITERATIONS;
    conversations.put(channel, c);
    return reply(false, c.serverFirst);
  }

  private Document saslContinue(Channel channel, Document query) {
    Conversation c = conversations.get(channel);
    if (c == null) {
      return authenticationFailed();
    }
    if (c.verified) {
      // the client has checked the server signature: the exchange is over
      conversations.remove(channel);
      return reply(true, "");
    }
    String clientFinal = payload(query);
    Map<String, String> fields = fields(clientFinal);
    if (!fields.containsKey("p")) {
      return authenticationFailed();
    }
    String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
    String authMessage = c.clientFirstBare + "," + c.serverFirst + "," + withoutProof;
    byte[] salted = saltedPassword(c.salt);
    byte[] clientKey = hmac(salted, "Client Key");
    byte[] expectedProof = xor(clientKey, hmac(sha1(clientKey), authMessage));
    byte[] proof = Base64.getDecoder().decode(fields.get("p"));
    if (!c.nonce.equals(fields.get("r")) || !MessageDigest.isEqual(expectedProof, proof)) {
      conversations.remove(channel);
      return authenticationFailed();
    }
    c.verified = true;
    byte[] serverSignature = hmac(hmac(salted, "Server Key"), authMessage);
    return reply(false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
  }

  private static Document authenticationFailed() {
    return error(18, "AuthenticationFailed", "Authentication failed.");
  }

  /** The reply of a failed command (the legacy wire protocol drops the connection on an exception). */
  private static Document error(int code, String codeName, String message) {
    return new Document("ok", 0.0).append("errmsg", message).append("code", code).append("codeName", codeName);
  }

  private static Document reply(boolean done, String payload) {
    return new Document("conversationId", 1)
        .append("done", done)
        .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)))
        .append("ok", 1.0);
  }

  private static String payload(Document query) {
    return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
  }

  private static Map<String, String> fields(String message) {
    Map<String, String> fields = new HashMap<>();
    for (String part : message.split(",")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        fields.put(part.substring(0, eq), part.substring(eq + 1));
      }
    }
    return fields;
  }

  /** MongoDB hashes the password as hex(MD5(user:mongo:password)) before SCRAM-SHA-1 salts it. */
  private byte[] saltedPassword(byte[] salt) {
    try {
      byte[] md5 = MessageDigest.getInstance("MD5")
          .digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : md5) {
        hex.append(String.format("%02x", b));
      }
      PBEKeySpec spec = new PBEKeySpec(hex.toString().toCharArray(), salt, ITERATIONS, 160);
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] hmac(byte[] key, String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] sha1(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-1").digest(bytes);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] xor(byte[] a, byte[] b) {
    byte[] out = new byte[a.length];
    for (int i = 0; i < a.length; i++) {
      out[i] = (byte) (a[i] ^ b[i]);
    }
    return out;
  }
}
