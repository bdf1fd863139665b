// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

/**
 * The user the current thread works for: filled per request from the signed-in user, read by role
 * checks, audit fields and e-mails. One per thread, created on first use, dropped by {@link #clear()}.
 */
@Data
public class UserContext {

  private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

  private String username;

  private String email;

  private String firstName;

  private String lastName;

  private String contactNumber;

  private String token;

  private Set<String> accessRoleSet = new HashSet<>();

  @Setter(AccessLevel.NONE)
  private Map<String, String> attributes = new HashMap<>();

  public static UserContext current() {
    UserContext context = CURRENT.get();
    if (context == null) {
      context = new UserContext();
      CURRENT.set(context);
    }
    return context;
  }

  public static void clear() {
    CURRENT.remove();
  }
}
