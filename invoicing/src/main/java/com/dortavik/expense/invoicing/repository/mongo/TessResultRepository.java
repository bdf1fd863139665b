/*
 * Retrieves a stored TessResult by the hash of its file, returning null when that hash is unknown.
 */
package com.dortavik.expense.invoicing.repository.mongo;

import com.dortavik.expense.invoicing.entity.mongo.TessResult;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface TessResultRepository extends MongoRepository<TessResult, String> {
  TessResult findByFileHash(String fileHash);
}
