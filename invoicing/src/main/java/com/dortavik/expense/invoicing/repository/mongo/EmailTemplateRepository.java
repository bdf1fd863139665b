/*
 * Loads email templates from MongoDB by their code.
 */
package com.dortavik.expense.invoicing.repository.mongo;

import com.dortavik.expense.invoicing.entity.mongo.EmailTemplate;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface EmailTemplateRepository extends MongoRepository<EmailTemplate, String> {
  /**
   * The result is kept in the "templates" cache under the code, so repeat calls with that code
   * skip the database.
   */
  @Cacheable(value = "templates", key = "#code")
  EmailTemplate findByCode(String code);
}
