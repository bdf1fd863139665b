/*
 * Spring Data JPA repository that loads active EntityAttribute rows by entity row id, either for
 * one row or in batch.
 */
package com.dortavik.expense.invoicing.repository.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.meta.EntityAttribute;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EntityAttributeRepository extends JpaRepository<EntityAttribute, Long> {

  List<EntityAttribute> findByEntityRowIdAndIsActiveIsTrue(Long entityRowId);

  /**
   * Batch form of the lookup above: it fetches attributes for many rows in one query instead of
   * one call per row.
   */
  List<EntityAttribute> findByEntityRowIdInAndIsActiveIsTrue(Collection<Long> entityRowIds);

  /**
   * Adds a single field id to the batch filter, returning that field's active attributes across
   * all the given rows.
   */
  List<EntityAttribute> findByEntityRowIdInAndFieldIdAndIsActiveIsTrue(
      Collection<Long> entityRowIds, Long fieldId);
}
