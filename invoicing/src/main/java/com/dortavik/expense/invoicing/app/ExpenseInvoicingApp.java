/*
 * Boots the invoicing service either as a standalone Spring Boot application through main or as a
 * WAR in a servlet container through the inherited initializer. It scans components under the
 * invoicing, finance and oauth2 package roots and skips Hibernate JPA auto-configuration. It
 * enables AspectJ proxies for aspects, async methods, caching, and Feign clients in the invoicing
 * package.
 */
package com.dortavik.expense.invoicing.app;

import com.dortavik.expense.invoicing.config.PropertySourceConfig;
import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@ComponentScan({"com.dortavik.expense.invoicing", "com.dortavik.finance", "com.dortavik.oauth2"})
@SpringBootApplication(exclude = HibernateJpaAutoConfiguration.class)
@EnableAspectJAutoProxy
@EnableAsync
@EnableCaching
@EnableFeignClients(basePackages = {"com.dortavik.expense.invoicing"})
public class ExpenseInvoicingApp extends SpringBootServletInitializer {

  public ExpenseInvoicingApp() {
    // Stops Spring Boot from registering its ErrorPageFilter when deployed in a container, which
    // leaves error handling to the container and the application.
    setRegisterErrorPageFilter(false);
  }

  public static void main(String[] args) {
    // The OAuth2 resource and property source configurations are passed as explicit sources
    // alongside component scanning; configure below must list the same classes so both launch
    // modes load the same context.
    final Class[] sources = new Class[]{ExpenseInvoicingApp.class, OAuth2ResourceConfig.class,
        PropertySourceConfig.class};
    SpringApplication.run(sources, args);
  }

  @Override
  protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
    // Servlet-container entry point; its source list mirrors main's.
    return application.sources(
        new Class[]{ExpenseInvoicingApp.class, OAuth2ResourceConfig.class,
            PropertySourceConfig.class});
  }

}
