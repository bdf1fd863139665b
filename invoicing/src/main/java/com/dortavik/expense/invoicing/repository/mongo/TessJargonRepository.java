/*
 * Holds TessJargon documents in MongoDB with only the inherited CRUD methods and a string id.
 */
package com.dortavik.expense.invoicing.repository.mongo;

import com.dortavik.expense.invoicing.entity.mongo.TessJargon;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface TessJargonRepository extends MongoRepository<TessJargon, String> {

}
