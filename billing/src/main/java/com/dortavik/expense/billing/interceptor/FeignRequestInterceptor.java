/*
 * Feign interceptor that only logs each outgoing request template before it is sent; it changes no
 * headers or body, so requests go out as built.
 */
package com.dortavik.expense.billing.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FeignRequestInterceptor implements RequestInterceptor {

  private static final Logger log = LoggerFactory.getLogger(FeignRequestInterceptor.class);

  @Override
  public void apply(RequestTemplate requestTemplate) {
    log.info("Executing Http - {}", requestTemplate);
  }
}
