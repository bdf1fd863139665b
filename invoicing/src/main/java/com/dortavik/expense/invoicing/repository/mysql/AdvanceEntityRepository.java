/*
 * Accesses advance entity rows through JPA with a Long id, plus a single lookup by entity
 * identifier.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.payment.AdvanceEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AdvanceEntityRepository extends JpaRepository<AdvanceEntity, Long> {

  AdvanceEntity findByEntityIdentifier(String entityIdentifier);
}
