/*
 * Reads stored Velocity template versions for a template code.
 */
package com.dortavik.expense.invoicing.repository.mongo;

import com.dortavik.expense.invoicing.entity.mongo.VelocityTemplate;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface VelocityTemplateRepository extends MongoRepository<VelocityTemplate, String> {

  /**
   * Sorted highest version first, so a page of size 1 yields only the newest version.
   */
  List<VelocityTemplate> findByCodeOrderByVersionDesc(String templateCode,
      Pageable pageable);
}
