/*
 * Hands out counters kept as one Sequence row per expense type and estimate type.
 * getAndUpdateNextSequence reads the row under a write lock, returns its current count and stores
 * the count plus one, creating the row on first use.
 */
package com.dortavik.expense.invoicing.dao.mysql.impl;

import com.dortavik.expense.invoicing.dao.mysql.SequenceDao;
import com.dortavik.expense.invoicing.entity.mysql.Sequence;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class SequenceDaoImpl implements SequenceDao {

  @PersistenceContext private EntityManager entityManager;

  @Override
  public long getAndUpdateNextSequence(ExpenseType expenseType, String estimateType) {
    Long sequenceCount = 0L;

    Session session = (Session) entityManager.getDelegate();
    Query query =
        session.createQuery(
            "from Sequence s where s.expenseType = :expenseType and s.estimateType = :estimateType");
    query.setParameter("expenseType", expenseType);
    query.setParameter("estimateType", estimateType);
    // Row lock so concurrent callers do not read the same count
    query.setLockMode(LockModeType.PESSIMISTIC_WRITE);
    // uniqueResult yields null when no row matches and throws if more than one does, so each pair
    // needs a single row.
    Sequence se = (Sequence) query.uniqueResult();
    // On first use the new row starts at 1, so the call returns 1 and saves 2. An existing row
    // holding 7 returns 7 and is saved as 8.
    if (se == null) {
      se = Sequence.builder().count(1L).expenseType(expenseType).estimateType(estimateType).build();
    }
    sequenceCount = se.getCount();
    se.setCount(se.getCount() + 1L);
    // merge inserts the new row or updates the locked one; the lock is held until the caller's
    // transaction ends.
    session.merge(se);
    return sequenceCount;
  }

  @Override
  public void save(Sequence sequence) {
    entityManager.persist(sequence);
  }
}
