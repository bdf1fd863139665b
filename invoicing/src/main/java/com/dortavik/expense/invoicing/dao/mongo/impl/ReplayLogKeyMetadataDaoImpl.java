/*
 * Clears replay flags on stored replay log key metadata with bulk MongoDB updates through the
 * injected MongoTemplate, targeting the collection mapped to ReplayLogKeyMetadata. Both methods
 * build a Query and an Update and apply them with updateMulti, so every matching document changes,
 * not just the first. resetChainBreak sets skip_rest_all to false wherever it is true.
 * invalidateReplay clears the same flag and stamps timestamp_of_mrs for one key and group pair.
 */
package com.dortavik.expense.invoicing.dao.mongo.impl;

import com.dortavik.expense.invoicing.dao.mongo.ReplayLogKeyMetadataDao;
import com.dortavik.expense.invoicing.entity.mongo.ReplayLogKeyMetadata;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.CriteriaDefinition;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class ReplayLogKeyMetadataDaoImpl implements ReplayLogKeyMetadataDao {

    private final static Logger log = LoggerFactory.getLogger(ReplayLogKeyMetadataDaoImpl.class);

    /**
     * These are the field names the queries and updates write; both methods set skip_rest_all.
     */
    private static final String skipRestAllFieldName = "skip_rest_all";
    private static final String keyFieldName = "key";
    private static final String groupKeyFieldName = "group_key";

    private static final String timestampOfMrsFieldName = "timestamp_of_mrs";

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public void resetChainBreak() {
        Query query = new Query();
        // Only documents whose flag is currently true are matched, so documents that are already
        // false are left untouched.
        CriteriaDefinition cd = Criteria.where(skipRestAllFieldName)
                .is(true);
        query.addCriteria(cd);
        Update update = new Update();
        update.set(skipRestAllFieldName, false);
        mongoTemplate.updateMulti(query, update, ReplayLogKeyMetadata.class);
    }

    @Override
    public void invalidateReplay(String key, String groupKey) {
        log.info("Invalidating replay log - Key {} group {}", key, groupKey);
        Query query = new Query();
        // andOperator makes both the key and the group key required matches; several documents
        // sharing the pair are all updated.
        CriteriaDefinition cd = new Criteria()
                .andOperator(Criteria.where(keyFieldName)
                                .is(key),
                        Criteria.where(groupKeyFieldName)
                                .is(groupKey)
                );
        query.addCriteria(cd);
        Update update = new Update();
        update.set(skipRestAllFieldName, false);
        // The stamp is stored as epoch milliseconds in a long, read from Joda's current time.
        update.set(timestampOfMrsFieldName, DateTime.now().getMillis());
        mongoTemplate.updateMulti(query, update, ReplayLogKeyMetadata.class);
    }
}
