// Stands in for the company's SSO (sign-in) service: issues bearer tokens to the users of the data file
// ("sso" section), says who holds a token, and lists the members of permission groups.
package com.dortavik.stubs.servers.outside;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoStandIn implements OutsideService {

  private static final String BEARER = "bearer ";

  private record Session(String username, long expiresAt) { }

  private final JsonNode data;
  private final long tokenSeconds;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();

  /** @param data the "sso" section: tokenSeconds, roleSets, users, groups */
  public SsoStandIn(JsonNode data) {
    this.data = data;
    this.tokenSeconds = data.path("tokenSeconds").asLong(3600);
  }

  @Override
  public void addRoutes(Router router) {
    router.add("POST", "/sso/token", this::token);
    router.add("GET", "/sso/userinfo", this::userInfo);
    router.add("GET", "/sso/check", this::check);
    router.add("GET", "/sso/groups/users", this::groupUsers);
  }

  /** The user name of the bearer token a request carries, or null if it carries no live token. */
  public String username(Call call) {
    String authorization = call.header("Authorization");
    if (authorization == null || !authorization.toLowerCase().startsWith(BEARER)) {
      return null;
    }
    return usernameOf(authorization.substring(BEARER.length()).trim());
  }

  private Reply token(Call call) {
    Map<String, List<String>> form = call.form();
    String grantType = first(form, "grant_type");
    if (grantType != null && !"password".equals(grantType)) {
      return Reply.failure(400, "Unsupported grant type: " + grantType);
    }
    String username = first(form, "username");
    JsonNode user = user(username);
    String password = first(form, "password");
    if (user == null || password == null || !password.equals(user.path("password").asText())) {
      return Reply.failure(401, "Bad credentials");
    }
    long now = System.currentTimeMillis();
    sessions.values().removeIf(session -> session.expiresAt() <= now);
    String token = UUID.randomUUID().toString();
    sessions.put(token, new Session(username, now + tokenSeconds * 1000));
    Map<String, Object> accessToken = new LinkedHashMap<>();
    accessToken.put("access_token", token);
    accessToken.put("token_type", "bearer");
    accessToken.put("expires_in", tokenSeconds);
    return Reply.success(accessToken);
  }

  private Reply userInfo(Call call) {
    String username = username(call);
    if (username == null) {
      return Reply.failure(401, "Invalid or expired token");
    }
    JsonNode user = user(username);
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("username", username);
    info.put("email", text(user, "email"));
    info.put("mobile", text(user, "mobile"));
    info.put("firstName", text(user, "firstName"));
    info.put("lastName", text(user, "lastName"));
    info.put("roles", roles(user));
    return Reply.ok(info);
  }

  private Reply check(Call call) {
    String username = usernameOf(call.param("token"));
    return username == null ? Reply.failure(401, "Invalid or expired token") : Reply.success(username);
  }

  private Reply groupUsers(Call call) {
    String ou = call.param("ou");
    String cn = call.param("group");
    List<String> emails = new ArrayList<>();
    for (JsonNode group : data.path("groups")) {
      if (group.path("ou").asText().equals(ou) && group.path("cn").asText().equals(cn)) {
        for (JsonNode member : group.path("members")) {
          JsonNode user = user(member.asText());
          if (user != null && user.hasNonNull("email")) {
            emails.add(user.get("email").asText());
          }
        }
      }
    }
    return Reply.ok(emails);
  }

  private String usernameOf(String token) {
    Session session = token == null ? null : sessions.get(token);
    if (session == null || session.expiresAt() <= System.currentTimeMillis()) {
      return null;
    }
    return session.username();
  }

  private JsonNode user(String username) {
    for (JsonNode user : data.path("users")) {
      if (user.path("username").asText().equals(username)) {
        return user;
      }
    }
    return null;
  }

  /** The user's roles: those of each named role set, then the user's own. */
  private Set<String> roles(JsonNode user) {
    Set<String> roles = new LinkedHashSet<>();
    for (JsonNode roleSet : user.path("roleSets")) {
      data.path("roleSets").path(roleSet.asText()).forEach(role -> roles.add(role.asText()));
    }
    user.path("roles").forEach(role -> roles.add(role.asText()));
    return roles;
  }

  private static String text(JsonNode user, String field) {
    return user.hasNonNull(field) ? user.get(field).asText() : null;
  }

  private static String first(Map<String, List<String>> form, String name) {
    List<String> values = form.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }
}
