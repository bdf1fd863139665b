/*
 * Spring Data MongoDB repository for per-key replay metadata. findFirstByKeyAndGroupKey is a
 * derived query that returns the first document matching both key and groupKey, or null when none
 * matches.
 */
package com.dortavik.expense.payment.repository.mongo;

import com.dortavik.expense.payment.entity.mongo.ReplayLogKeyMetadata;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReplayLogKeyMetadataRepository extends MongoRepository<ReplayLogKeyMetadata, String> {

  ReplayLogKeyMetadata findFirstByKeyAndGroupKey(String key, String groupKey);
}
