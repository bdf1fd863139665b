/*
 * Wires the relational persistence stack. A Hikari pool built from the datasource properties feeds
 * an entity manager factory that scans the entity.mysql package with Hibernate. A JPA transaction
 * manager wraps that factory, and an initializer runs data-invoicing.sql against the same pool at
 * start-up. Spring Data repositories under repository.mysql are enabled on these beans.
 */
package com.dortavik.expense.invoicing.config;

import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.orm.jpa.hibernate.SpringImplicitNamingStrategy;
import org.springframework.boot.orm.jpa.hibernate.SpringPhysicalNamingStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = "com.dortavik.expense.invoicing.repository.mysql")
public class JpaConfig {

  @Value("${datasource.url}")
  private String url;

  @Value("${datasource.username}")
  private String username;

  @Value("${datasource.password}")
  private String password;

  /**
   * This value goes straight to Hibernate, so it decides whether the schema is validated, updated
   * or created at start-up.
   */
  @Value("${hibernate.hbm2ddl.auto}")
  private String hbm2ddlAuto;

  @Bean
  public DataSource dataSource() {
    HikariDataSource dataSource = new HikariDataSource();
    dataSource.setJdbcUrl(url);
    dataSource.setUsername(username);
    dataSource.setPassword(password);
    return dataSource;
  }

  /**
   * Spring Data JPA repositories look up a bean named entityManagerFactory by default, which is
   * why this bean carries that name.
   */
  @Bean(name = "entityManagerFactory")
  public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
    LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
    factory.setDataSource(dataSource);
    factory.setPackagesToScan("com.dortavik.expense.invoicing.entity.mysql");
    factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
    Properties properties = new Properties();
    // Fixes the SQL dialect to MySQL 5.7 rather than detecting it from the connection.
    properties.put("hibernate.dialect", "org.hibernate.dialect.MySQL57Dialect");
    properties.put("hibernate.hbm2ddl.auto", hbm2ddlAuto);
    // Spring's naming strategies turn camelCase property names into snake_case columns, so
    // implicit names follow the same style as the explicit @Column names.
    properties.put("hibernate.physical_naming_strategy", SpringPhysicalNamingStrategy.class.getName());
    properties.put("hibernate.implicit_naming_strategy", SpringImplicitNamingStrategy.class.getName());
    factory.setJpaProperties(properties);
    return factory;
  }

  @Bean(name = "transactionManager")
  public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
    return new JpaTransactionManager(entityManagerFactory);
  }

  /**
   * Taking the entity manager factory as a parameter makes Spring build it, including any hbm2ddl
   * schema step, before this initializer runs the script at start-up. By default, a failing
   * statement aborts start-up.
   */
  @Bean
  public DataSourceInitializer invoicingDataInitializer(DataSource dataSource,
      EntityManagerFactory entityManagerFactory) {
    DataSourceInitializer initializer = new DataSourceInitializer();
    initializer.setDataSource(dataSource);
    initializer.setDatabasePopulator(
        new ResourceDatabasePopulator(new ClassPathResource("data-invoicing.sql")));
    return initializer;
  }
}
