/*
 * Fetches remarks for an entity, either one page or all at once, and loads remarks in batches by
 * id.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.Remark;
import com.dortavik.finance.constants.EntityType;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RemarkRepository extends JpaRepository<Remark, Long> {

  /**
   * The Pageable sets page size and sort, so a caller can fetch, say, the first ten remarks under
   * a chosen order.
   */
  List<Remark> findByEntityTypeInAndEntityIdentifier(EntityType entityType, String entityIdentifier, Pageable pageable);

  List<Remark> findByEntityTypeInAndEntityIdentifier(List<EntityType> entityType, String entityIdentifier);

  List<Remark> findByIdIn(List<Long> ids);
}
