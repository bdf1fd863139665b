/*
 * Spring Data JPA repository for EntityRow, looking rows up by owning entity id and row code.
 */
package com.dortavik.expense.invoicing.repository.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.meta.EntityRow;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EntityRowRepository extends JpaRepository<EntityRow, Long> {

  Optional<EntityRow> findByEntityIdAndRowCodeAndIsActiveIsTrue(Long entityId, String rowCode);

  /**
   * Batch form of the active single-row lookup above, for many row codes under one entity.
   */
  List<EntityRow> findByEntityIdAndRowCodeInAndIsActiveIsTrue(
      Long entityId, Collection<String> rowCodes);

  /**
   * Unlike the method above, this query has no active filter, so inactive rows with matching codes
   * are returned as well.
   */
  List<EntityRow> findByEntityIdAndRowCodeIn(Long entityId, Collection<String> rowCodes);
}
