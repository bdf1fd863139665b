/*
 * Spring Data MongoDB repository for ReplayContainerLog documents with String ids;
 * ReplayContainerLogServiceImpl treats the first one found as the single log.
 */
package com.dortavik.expense.payment.repository.mongo;

import com.dortavik.expense.payment.entity.mongo.ReplayContainerLog;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReplayContainerLogRepository extends MongoRepository<ReplayContainerLog, String> {
}
