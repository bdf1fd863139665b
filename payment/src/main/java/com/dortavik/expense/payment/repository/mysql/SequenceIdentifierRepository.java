/*
 * Repository for SequenceIdentifier rows, read under a database write lock.
 */
package com.dortavik.expense.payment.repository.mysql;

import com.dortavik.expense.payment.entity.mysql.SequenceIdentifier;
import com.dortavik.expense.payment.enums.ExpensePaymentEntityType;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

public interface SequenceIdentifierRepository extends JpaRepository<SequenceIdentifier, Long> {

  /**
   * PESSIMISTIC_WRITE holds the row lock until the surrounding transaction ends, so concurrent
   * callers for the same type and key wait their turn; it needs an active transaction.
   */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  SequenceIdentifier findByEntityTypeAndEntityKey(ExpensePaymentEntityType expense, String bfc);
}
