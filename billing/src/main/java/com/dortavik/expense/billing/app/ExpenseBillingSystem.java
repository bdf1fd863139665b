/*
 * Boots the billing service either as a standalone Spring Boot process through main or as a
 * servlet-container deployment through configure, and the two paths register different extra
 * configuration classes.
 */
package com.dortavik.expense.billing.app;

import com.dortavik.expense.billing.config.PropertySourceConfig;
import com.dortavik.expense.billing.config.SchedulingConfig;
import com.dortavik.finance.config.AWSConfig;
import com.dortavik.finance.config.FinanceCommonsServiceConfig;
import com.dortavik.finance.service.s3.impl.S3ServiceImpl;
import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Scanning covers both company package roots plus the packages of the S3 service and AWS config,
 * but FinanceCommonsServiceConfig is filtered out of scanning, and Hibernate JPA
 * auto-configuration is turned off.
 */
@Configuration
@ComponentScan(value = {"com.dortavik.finance", "com.dortavik.expense"}
    , basePackageClasses = {S3ServiceImpl.class, AWSConfig.class},
    excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = FinanceCommonsServiceConfig.class))
@EnableAutoConfiguration(exclude = {HibernateJpaAutoConfiguration.class})
@SpringBootApplication
@EnableAspectJAutoProxy
@EnableFeignClients(basePackages = {"com.dortavik.expense.billing.client"})
@EnableAsync
public class ExpenseBillingSystem extends SpringBootServletInitializer {

  public ExpenseBillingSystem() {
    super();
    // With the error page filter not registered, errors in a servlet deployment are left to the
    // container.
    setRegisterErrorPageFilter(false);
  }

  public static void main(String[] args) {
    // The standalone run adds SchedulingConfig but not FinanceCommonsServiceConfig.
    SpringApplication.run(new Class[]{ExpenseBillingSystem.class, OAuth2ResourceConfig.class, PropertySourceConfig.class, SchedulingConfig.class}, args);
  }

  @Override
  protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
    // The servlet deployment adds FinanceCommonsServiceConfig, which scanning excludes, but not
    // SchedulingConfig.
    return application.sources(ExpenseBillingSystem.class, OAuth2ResourceConfig.class, FinanceCommonsServiceConfig.class, PropertySourceConfig.class);
  }
}
