/*
 * Declares the single operation that clears the skip flag on replay key metadata.
 */
package com.dortavik.expense.billing.dao.mongo;

public interface ReplayLogKeyMetadataDao {
    void resetChainBreak();
}
