/*
 * Loads the objects in mongo-templates.json from the classpath at start-up and saves each one
 * through the Spring Data repository for its type. Each JSON object must name its type so the
 * populator can choose the repository.
 */
package com.dortavik.expense.invoicing.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.data.repository.init.Jackson2RepositoryPopulatorFactoryBean;

@Configuration
public class MongoTemplatesConfig {

  @Bean
  public Jackson2RepositoryPopulatorFactoryBean templatesPopulator() {
    Jackson2RepositoryPopulatorFactoryBean populator = new Jackson2RepositoryPopulatorFactoryBean();
    populator.setResources(new Resource[]{new ClassPathResource("mongo-templates.json")});
    return populator;
  }
}
