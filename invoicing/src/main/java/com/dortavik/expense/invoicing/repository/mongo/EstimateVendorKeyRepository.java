/*
 * Looks up estimate vendor key documents in MongoDB by their key field, returning null when none
 * matches.
 */
package com.dortavik.expense.invoicing.repository.mongo;

import com.dortavik.expense.invoicing.entity.mongo.EstimateVendorKey;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EstimateVendorKeyRepository extends MongoRepository<EstimateVendorKey, String> {

  EstimateVendorKey findByKey(String key);
}
