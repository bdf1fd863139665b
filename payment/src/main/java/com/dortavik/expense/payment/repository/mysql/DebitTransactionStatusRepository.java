/*
 * Spring Data JPA repository for DebitTransactionStatus rows, with one derived lookup by unique
 * identifier.
 */
package com.dortavik.expense.payment.repository.mysql;

import com.dortavik.expense.payment.entity.mysql.DebitTransactionStatus;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DebitTransactionStatusRepository extends JpaRepository<DebitTransactionStatus, Long> {

  /**
   * Only active rows match; an empty Optional comes back when no active row has the identifier.
   */
  Optional<DebitTransactionStatus> findByUniqueIdentifierAndIsActiveIsTrue(String identifier);
}
