/*
 * Looks up ReplayLogKeyMetadata documents in MongoDB by key within a group key, either one key or
 * a batch of keys, using queries derived from the method names.
 */
package com.dortavik.expense.billing.repository.mongo;

import com.dortavik.expense.billing.entity.mongo.ReplayLogKeyMetadata;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReplayLogKeyMetadataRepository
    extends MongoRepository<ReplayLogKeyMetadata, String> {

  /**
   * findFirst returns one document even when several share the key and group key, and returns null
   * when none match.
   */
  ReplayLogKeyMetadata findFirstByKeyAndGroupKey(String key, String groupKey);

  List<ReplayLogKeyMetadata> findByKeyInAndGroupKey(List<String> keys, String groupKey);
}
