/*
 * Contract for storing entity definitions and their fields, and for looking them up by entity
 * code.
 */
package com.dortavik.expense.invoicing.service.meta;

import com.dortavik.expense.invoicing.dto.meta.EntityMetaDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityMetaFieldDTO;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityField;
import com.dortavik.expense.invoicing.entity.mysql.meta.MetaEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface EntityMetaService {

  void upsertEntity(EntityMetaDTO entityMetaDTO);

  Optional<MetaEntity> getEntityByCode(String entityCode);

  List<EntityField> getByFieldDTO(Collection<EntityMetaFieldDTO> entityMetaFields);

  List<EntityMetaDTO> getEntityByCodeIn(Set<String> entityCode);

  EntityMetaDTO getEntityDTOByCode(String entityCode);

  /**
   * The implementation rewrites one legacy code to another and passes every other code through.
   * Its lookups apply this mapping before querying.
   */
  String entityCodeMapper(String entityCode);
}
