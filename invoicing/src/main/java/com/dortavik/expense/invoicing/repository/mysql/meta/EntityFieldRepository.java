/*
 * Spring Data JPA repository for EntityField, queried by owning MetaEntity and field codes.
 */
package com.dortavik.expense.invoicing.repository.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.meta.EntityField;
import com.dortavik.expense.invoicing.entity.mysql.meta.MetaEntity;

import java.util.Collection;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EntityFieldRepository extends JpaRepository<EntityField, Long> {

  /**
   * Matches the entity by its MetaEntity reference and returns, as a Set, its active fields whose
   * codes appear in fieldCodes.
   */
  Set<EntityField> findByMetaEntityAndFieldCodeInAndIsActiveIsTrue(
      MetaEntity entity, Collection<String> fieldCodes);
}
