/*
 * Boots the payment service with Spring Boot. It scans the payment, finance and oauth2 packages,
 * turns on Feign clients and async execution, and starts from three primary sources.
 */
package com.dortavik.expense.payment.app;

import com.dortavik.expense.payment.config.PropertySourceConfig;
import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@ComponentScan({"com.dortavik.expense.payment", "com.dortavik.finance", "com.dortavik.oauth2"})
@SpringBootApplication(exclude = HibernateJpaAutoConfiguration.class)
@EnableFeignClients(basePackages = {"com.dortavik.expense.payment.client"})
@EnableAsync
public class ExpensePaymentApp {

  public static void main(String[] args) {
    // PropertySourceConfig has no @Configuration annotation, so it is registered here as a primary
    // source to get its placeholder configurer into the context.
    SpringApplication.run(new Class[]{ExpensePaymentApp.class, OAuth2ResourceConfig.class,
        PropertySourceConfig.class}, args);
  }
}
