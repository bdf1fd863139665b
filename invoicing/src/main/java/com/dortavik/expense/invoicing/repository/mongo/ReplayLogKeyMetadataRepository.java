/*
 * Reads replay log key metadata within one group key, either for a single key or for a batch of
 * keys.
 */
package com.dortavik.expense.invoicing.repository.mongo;

import com.dortavik.expense.invoicing.entity.mongo.ReplayLogKeyMetadata;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReplayLogKeyMetadataRepository extends MongoRepository<ReplayLogKeyMetadata,
    String> {

  ReplayLogKeyMetadata findByKeyAndGroupKey(String key, String groupKey);

  /**
   * Keys with no stored document are simply absent from the returned list.
   */
  List<ReplayLogKeyMetadata> findByKeyInAndGroupKey(List<String> keys, String groupKey);

}
