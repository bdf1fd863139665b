/*
 * Spring MVC interceptor that admits a request only when the security context holds an OAuth2
 * authentication. For such requests it fills the current UserContext with the bearer token,
 * username, authorities and the email, mobile and name parameters, and puts a log tag into the
 * MDC. Every other non-OPTIONS request gets a 400 response and is stopped before the handler runs.
 */
package com.dortavik.expense.billing.interceptor;

import com.google.common.base.Joiner;
import com.dortavik.finance.context.UserContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Service
public class AuthenticationInterceptor extends HandlerInterceptorAdapter {

  private static final Logger log = LoggerFactory.getLogger(AuthenticationInterceptor.class);

  @Override
  public boolean preHandle(
      HttpServletRequest request, HttpServletResponse response, Object handler) {
    // Preflight OPTIONS requests pass without any authentication check or UserContext setup.
    if (request.getMethod().equals(HttpMethod.OPTIONS.toString())) {
      return true;
    }

    String authorization = request.getHeader("Authorization");
    String token = null;
    if (authorization != null) {
      // The token is taken only when the header splits into exactly two parts on single spaces:
      // "Bearer abc" gives abc, while "abc" or "Bearer  abc" (double space) leaves the token null.
      String[] tokens = authorization.split(" ");
      if (tokens.length == 2) {
        token = tokens[1];
      }
    }
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // instanceof is false for null, so a request with no authentication also takes the 400 branch.
    if (authentication instanceof OAuth2Authentication) {
      OAuth2Authentication oAuth2Authentication = (OAuth2Authentication) authentication;
      UserContext userContext = UserContext.current();
      userContext.setToken(token);
      userContext.setUsername(oAuth2Authentication.getName());
      Set<String> authorities = new HashSet<>();
      for (GrantedAuthority each : oAuth2Authentication.getAuthorities()) {
        authorities.add(each.getAuthority());
      }
      userContext.setAccessRoleSet(authorities);
      // User details come from the OAuth2 request parameters; getOrDefault turns any missing key
      // into null.
      Map<String, String> map = oAuth2Authentication.getOAuth2Request().getRequestParameters();
      userContext.setEmail(map.getOrDefault("email", null));
      userContext.setContactNumber(map.getOrDefault("mobile", null));
      userContext.setFirstName(map.getOrDefault("first_name", null));
      userContext.setLastName(map.getOrDefault("last_name", null));
      String mdcData =
          String.format(
              "[appId:%s | username:%s | email:%s] ",
              "EXPENSE_BILLING",
              Joiner.on(" ")
                  .join(
                      UserContext.current().getFirstName(), UserContext.current().getLastName()),
              UserContext.current().getEmail());
      // The MDC is thread-bound, so this tag is attached to later log lines written on the same
      // thread.
      MDC.put("mdcData", mdcData);
      return true;
    } else {
      // The response is 400 with an empty body; flushing commits it, and returning false stops the
      // handler from running.
      response.setStatus(HttpStatus.BAD_REQUEST.value());
      try {
        response.flushBuffer();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return false;
    }
  }
}
