// Stands in for the company sign-in (oauth2 resource) library: the client of the SSO service (tokens,
// token checks, permission groups), also used to turn a bearer token into the signed-in user.
package com.dortavik.oauth2.resource.service;

import com.dortavik.oauth2.resource.controller.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class SsoService implements ResourceServerTokenServices {

  private static final String CLIENT_ID = "sso";
  private static final ParameterizedTypeReference<Response<OAuth2AccessToken>> TOKEN_RESPONSE =
      new ParameterizedTypeReference<Response<OAuth2AccessToken>>() { };
  private static final ParameterizedTypeReference<Response<String>> STRING_RESPONSE =
      new ParameterizedTypeReference<Response<String>>() { };
  private static final ParameterizedTypeReference<Map<String, Object>> USER_INFO =
      new ParameterizedTypeReference<Map<String, Object>>() { };

  private final String ssoUrl;
  private final RestTemplate restTemplate;

  public SsoService(String ssoUrl) {
    this.ssoUrl = ssoUrl;
    // HttpURLConnection throws on a 401 answer to a streamed body, so bodies are sent buffered
    SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
    requestFactory.setOutputStreaming(false);
    restTemplate = new RestTemplate(requestFactory);
    // refusals (4xx) carry a Response body that the callers read
    restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
      @Override
      protected boolean hasError(HttpStatus statusCode) {
        return statusCode.is5xxServerError();
      }
    });
  }

  public Response<String> getUserAccessToken(String user, String password) {
    MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
    form.add("username", user);
    form.add("password", password);
    form.add("grant_type", "password");
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    Response<OAuth2AccessToken> answer = restTemplate.exchange(ssoUrl + "/sso/token", HttpMethod.POST,
        new HttpEntity<>(form, headers), TOKEN_RESPONSE).getBody();
    Response<String> response = new Response<>();
    response.setStatus(answer.getStatus());
    response.setErrorMessage(answer.getErrorMessage());
    if (answer.getResponse() != null) {
      response.setResponse(answer.getResponse().getValue());
    }
    return response;
  }

  public Response<String> checkUserAccessToken(String token) {
    URI uri = UriComponentsBuilder.fromHttpUrl(ssoUrl).path("/sso/check")
        .queryParam("token", token).build().encode().toUri();
    return restTemplate.exchange(uri, HttpMethod.GET, null, STRING_RESPONSE).getBody();
  }

  public List<String> getUsersByPermissionGroup(String ou, String groupCn, String username,
      String password) throws AuthenticationException {
    Response<String> login = getUserAccessToken(username, password);
    if (!Response.RequestStatus.SUCCESS.equals(login.getStatus())) {
      throw new AuthenticationException(login.getErrorMessage());
    }
    URI uri = UriComponentsBuilder.fromHttpUrl(ssoUrl).path("/sso/groups/users")
        .queryParam("ou", ou).queryParam("group", groupCn).build().encode().toUri();
    String[] emails = restTemplate.getForObject(uri, String[].class);
    return emails == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(emails));
  }

  @Override
  public OAuth2Authentication loadAuthentication(String accessToken) {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    ResponseEntity<Map<String, Object>> answer = restTemplate.exchange(ssoUrl + "/sso/userinfo",
        HttpMethod.GET, new HttpEntity<>(headers), USER_INFO);
    Map<String, Object> user = answer.getBody();
    if (answer.getStatusCode() != HttpStatus.OK || user == null) {
      throw new InvalidTokenException("Invalid access token");
    }
    List<GrantedAuthority> authorities = new ArrayList<>();
    if (user.get("roles") instanceof Collection) {
      for (Object role : (Collection<?>) user.get("roles")) {
        authorities.add(new SimpleGrantedAuthority(String.valueOf(role)));
      }
    }
    Map<String, String> parameters = new HashMap<>();
    parameters.put("email", text(user, "email"));
    parameters.put("mobile", text(user, "mobile"));
    parameters.put("first_name", text(user, "firstName"));
    parameters.put("last_name", text(user, "lastName"));
    OAuth2Request request = new OAuth2Request(parameters, CLIENT_ID, authorities, true,
        Collections.<String>emptySet(), null, null, null, null);
    return new OAuth2Authentication(request,
        new UsernamePasswordAuthenticationToken(text(user, "username"), "N/A", authorities));
  }

  @Override
  public OAuth2AccessToken readAccessToken(String accessToken) {
    throw new UnsupportedOperationException("Not supported: read access token");
  }

  private static String text(Map<String, Object> user, String key) {
    Object value = user.get(key);
    return value == null ? null : String.valueOf(value);
  }
}
