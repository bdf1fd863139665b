/*
 * Hands out per-key counters: for an entityType and entityKey pair, it returns the stored count
 * and saves the count plus one. The row is read under a pessimistic write lock inside a
 * transaction, so concurrent callers on an existing row wait their turn and each gets a distinct
 * value.
 */
package com.dortavik.expense.billing.dao.impl;

import com.dortavik.expense.billing.dao.SequenceDao;
import com.dortavik.expense.billing.entity.mysql.Sequence;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class SequenceDaoImpl implements SequenceDao {

  @PersistenceContext private EntityManager entityManager;

  @Override
  @Transactional
  public int getAndUpdateNextSequence(String entityType, String entityKey) {
    int sequenceCount = 0;
    Session session = (Session) entityManager.getDelegate();
    Query query =
        session.createQuery(
            "from Sequence s where s.entityType = :entityType and s.entityKey = :entityKey");
    query.setParameter("entityType", entityType);
    query.setParameter("entityKey", entityKey);
    // The lock is held until the transaction commits.
    query.setLockMode(LockModeType.PESSIMISTIC_WRITE);
    Sequence se = (Sequence) query.uniqueResult();
    // With no row yet, a new one starts at 1, so the call returns 1 and stores 2. With a stored
    // count of 5, the call returns 5 and stores 6.
    if (se == null) {
      se = Sequence.builder().count(1).entityType(entityType).entityKey(entityKey).build();
    }
    sequenceCount = se.getCount();
    se.setCount(se.getCount() + 1);
    // merge inserts the new row or updates the locked one.
    session.merge(se);

    return sequenceCount;
  }
}
