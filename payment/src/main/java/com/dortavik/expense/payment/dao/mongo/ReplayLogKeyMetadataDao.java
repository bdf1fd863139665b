/*
 * Defines one operation that clears the chain-break flag on replay-log key metadata.
 */
package com.dortavik.expense.payment.dao.mongo;

public interface ReplayLogKeyMetadataDao {

  void resetChainBreak();
}
