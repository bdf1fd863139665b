/*
 * Adds the authentication interceptor to Spring MVC's interceptor chain.
 */
package com.dortavik.expense.billing.config;

import com.dortavik.expense.billing.interceptor.AuthenticationInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

  @Autowired
  private AuthenticationInterceptor authenticationInterceptor;

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    // No path patterns are given, so the interceptor runs for every request that reaches a
    // handler.
    registry.addInterceptor(authenticationInterceptor);
  }
}
