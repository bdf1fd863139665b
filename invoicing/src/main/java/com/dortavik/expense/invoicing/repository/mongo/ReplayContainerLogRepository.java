/*
 * Persists replay container log documents in MongoDB through the inherited CRUD operations only,
 * keyed by string id.
 */
package com.dortavik.expense.invoicing.repository.mongo;

import com.dortavik.expense.invoicing.entity.mongo.ReplayContainerLog;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReplayContainerLogRepository extends MongoRepository<ReplayContainerLog, String> {
}
