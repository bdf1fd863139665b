/*
 * Spring Data JPA repository that resolves active MetaEntity records from their entity codes.
 */
package com.dortavik.expense.invoicing.repository.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.meta.MetaEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EntityRepository extends JpaRepository<MetaEntity, Long> {

  /**
   * Yields an empty Optional when no active entity has this code.
   */
  Optional<MetaEntity> findByEntityCodeAndIsActiveIsTrue(String entityCode);

  /**
   * Batch form of the lookup above, fetching several codes in one query.
   */
  List<MetaEntity> findByEntityCodeInAndIsActiveIsTrue(Collection<String> entityCodes);
}
