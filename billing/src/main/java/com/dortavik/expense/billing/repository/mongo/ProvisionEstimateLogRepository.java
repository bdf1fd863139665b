/*
 * Spring Data MongoDB repository that inherits standard CRUD and paging for ProvisionEstimateLog
 * documents with String ids.
 */
package com.dortavik.expense.billing.repository.mongo;

import com.dortavik.expense.billing.entity.mongo.ProvisionEstimateLog;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ProvisionEstimateLogRepository
    extends MongoRepository<ProvisionEstimateLog, String> {

}
