/*
 * Clears the skip_rest_all flag on every replay key metadata document in MongoDB that has it set,
 * using a single multi-document update.
 */
package com.dortavik.expense.billing.dao.mongo.impl;

import com.dortavik.expense.billing.dao.mongo.ReplayLogKeyMetadataDao;
import com.dortavik.expense.billing.entity.mongo.ReplayLogKeyMetadata;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.CriteriaDefinition;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class ReplayLogKeyMetadataDaoImpl implements ReplayLogKeyMetadataDao {

    private static final String skipRestAllFieldName = "skip_rest_all";

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public void resetChainBreak() {
        Query query = new Query();
        CriteriaDefinition cd = Criteria.where(skipRestAllFieldName)
                .is(true);
        query.addCriteria(cd);
        Update update = new Update();
        update.set(skipRestAllFieldName, false);
        // updateMulti changes all matching documents, not just the first. Documents that are
        // already false, or that lack the field, are left alone, so repeating the call changes
        // nothing more.
        mongoTemplate.updateMulti(query, update, ReplayLogKeyMetadata.class);
    }
}
