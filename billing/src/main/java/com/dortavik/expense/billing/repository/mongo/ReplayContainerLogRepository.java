/*
 * Spring Data MongoDB repository that inherits standard CRUD for ReplayContainerLog documents with
 * String ids.
 */
package com.dortavik.expense.billing.repository.mongo;

import com.dortavik.expense.billing.entity.mongo.ReplayContainerLog;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReplayContainerLogRepository extends MongoRepository<ReplayContainerLog, String> {
}
