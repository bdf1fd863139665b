// Stands in for the company sign-in (oauth2 resource) library: makes the service a resource server whose
// bearer tokens are checked against the SSO service, and fills UserContext for each request.
package com.dortavik.oauth2.resource.config;

import com.dortavik.finance.context.UserContext;
import com.dortavik.oauth2.resource.service.SsoService;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.web.filter.OncePerRequestFilter;

@Configuration
@EnableResourceServer
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class OAuth2ResourceConfig extends ResourceServerConfigurerAdapter {

  /**
   * Open without sign-in: invoicing's controller/unauth (vendors act on a mailed link whose key is in
   * the path) and the estimate web socket (a browser cannot send a bearer header on the handshake).
   */
  private static final String[] PUBLIC_PATHS = {"/master/**", "/estimateProcessing"};

  @Value("${sso.service.feign.url:http://127.0.0.1:8090}")
  private String ssoUrl;

  @Bean
  public SsoService ssoService() {
    return new SsoService(ssoUrl);
  }

  @Bean
  public FilterRegistrationBean<UserContextFilter> userContextFilter() {
    FilterRegistrationBean<UserContextFilter> registration =
        new FilterRegistrationBean<>(new UserContextFilter());
    registration.setOrder(SecurityProperties.DEFAULT_FILTER_ORDER + 1);
    return registration;
  }

  @Override
  public void configure(ResourceServerSecurityConfigurer resources) {
    resources.tokenServices(ssoService());
  }

  @Override
  public void configure(HttpSecurity http) throws Exception {
    http.authorizeRequests()
        .antMatchers(PUBLIC_PATHS).permitAll()
        .anyRequest().authenticated();
  }

  /** Runs after the security filters: the signed-in user of the request becomes the UserContext. */
  static class UserContextFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
        FilterChain chain) throws ServletException, IOException {
      Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
      if (authentication instanceof OAuth2Authentication) {
        OAuth2Authentication auth = (OAuth2Authentication) authentication;
        Map<String, String> parameters = auth.getOAuth2Request().getRequestParameters();
        UserContext userContext = UserContext.current();
        if (auth.getDetails() instanceof OAuth2AuthenticationDetails) {
          userContext.setToken(((OAuth2AuthenticationDetails) auth.getDetails()).getTokenValue());
        }
        userContext.setUsername(auth.getName());
        userContext.setAccessRoleSet(AuthorityUtils.authorityListToSet(auth.getAuthorities()));
        userContext.setEmail(parameters.get("email"));
        userContext.setContactNumber(parameters.get("mobile"));
        userContext.setFirstName(parameters.get("first_name"));
        userContext.setLastName(parameters.get("last_name"));
      }
      try {
        chain.doFilter(request, response);
      } finally {
        UserContext.clear();
      }
    }
  }
}
