/*
 * Client HTTP interceptor that logs the target URI of each outgoing request, then passes the
 * request and body on unchanged.
 */
package com.dortavik.expense.billing.interceptor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class RestClientLoggingInterceptor implements ClientHttpRequestInterceptor {

  private static final Logger log = LoggerFactory.getLogger(RestClientLoggingInterceptor.class);

  @Override
  public ClientHttpResponse intercept(
      HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
    log.info("Executing Http - {}", request.getURI());
    // Continues the interceptor chain and returns the response without reading its body, so the
    // caller can still consume it.
    return execution.execute(request, body);
  }
}
