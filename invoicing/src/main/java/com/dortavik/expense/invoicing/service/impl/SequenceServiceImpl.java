/*
 * Hands out the next sequence number for an expense type and a type key by delegating to the
 * sequence DAO inside a transaction.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.dao.mysql.SequenceDao;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.service.SequenceService;
import com.dortavik.vms.enums.ExpenseType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SequenceServiceImpl implements SequenceService {

  private static final Logger log = LoggerFactory.getLogger(SequenceServiceImpl.class);

  @Autowired
  private SequenceDao sequenceDao;

  @Override
  @Transactional
  public long getAndUpdateNextSequence(ExpenseType expenseType, EstimateType estimateType) {
    // The enum's name() becomes the string key; this self-call skips the Spring proxy, so it runs
    // in the transaction already opened for this method.
    return getAndUpdateNextSequence(expenseType, estimateType.name());
  }

  @Override
  @Transactional
  public long getAndUpdateNextSequence(ExpenseType expenseType, String type) {
    return sequenceDao.getAndUpdateNextSequence(expenseType, type);
  }
}
