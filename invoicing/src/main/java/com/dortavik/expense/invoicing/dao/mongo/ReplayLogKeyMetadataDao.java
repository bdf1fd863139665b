/*
 * Contract for resetting and invalidating replay log key metadata records.
 */
package com.dortavik.expense.invoicing.dao.mongo;

public interface ReplayLogKeyMetadataDao {
    void resetChainBreak();
    void invalidateReplay(String key, String groupKey);
}
