/*
 * Stores and reads entity definitions (MetaEntity) with their fields through the entity and field
 * repositories. upsertEntity validates the DTO, reuses the active entity found under the mapped
 * code, reactivates or creates fields by field code, and saves. Every lookup passes codes through
 * entityCodeMapper first, so the legacy code and its replacement resolve to the same record. The
 * convert methods turn stored entities and fields back into DTOs.
 */
package com.dortavik.expense.invoicing.service.meta.impl;

import com.dortavik.expense.invoicing.dto.meta.EntityFieldDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityMetaDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityMetaFieldDTO;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityField;
import com.dortavik.expense.invoicing.entity.mysql.meta.MetaEntity;
import com.dortavik.expense.invoicing.enums.FieldType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.meta.EntityFieldRepository;
import com.dortavik.expense.invoicing.repository.mysql.meta.EntityRepository;
import com.dortavik.expense.invoicing.service.meta.EntityMetaService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.expense.invoicing.utils.MetaEntityConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class EntityMetaServiceImpl implements EntityMetaService {

  private static final Logger log = LoggerFactory.getLogger(EntityMetaServiceImpl.class);

  private final EntityRepository entityRepository;

  private final EntityFieldRepository entityFieldRepository;

  @Override
  @Transactional
  public void upsertEntity(final EntityMetaDTO entityMetaDTO) {
    validateDTO(entityMetaDTO);
    // Reusing the existing entity, and below its existing fields, keeps their ids rather than
    // creating duplicates.
    final MetaEntity metaEntity = getEntityByCode(entityMetaDTO.getEntityCode()).orElseGet(MetaEntity::new);
    // The mapped code is what gets stored, so upserting with the legacy code updates the
    // replacement entity.
    metaEntity.setEntityCode(entityCodeMapper(entityMetaDTO.getEntityCode()));
    metaEntity.setIgnoreUnknownProperties(BooleanUtils.isTrue(entityMetaDTO.getIgnoreUnknownProperties()));
    // Every current field is marked inactive first. Fields that appear in the DTO are switched
    // back on below, so only the listed fields end up active.
    CommonUtils.getNonNull(metaEntity.getEntityFields()).forEach(entityField -> entityField.setActive(false));
    // This indexes existing fields by code so that a DTO field with the same code updates that
    // field. Collectors.toMap throws IllegalStateException if two stored fields share a code.
    final Map<String, EntityField> fieldMap =
            CommonUtils.getNonNull(metaEntity.getEntityFields())
                    .stream().collect(Collectors.toMap(EntityField::getFieldCode, Function.identity()));
    // The date field is cleared first and set again only when a DTO field's code equals
    // dateFieldCode. A blank dateFieldCode therefore leaves the entity without a date field.
    metaEntity.setDateField(null);
    metaEntity.setEntityFields(
            entityMetaDTO.getFields()
                    .stream()
                    .map(fieldDTO -> {
                      final EntityField field = Optional.ofNullable(fieldMap.get(fieldDTO.getFieldCode())).orElseGet(EntityField::new);
                      if (fieldDTO.getFieldCode().equals(entityMetaDTO.getDateFieldCode())) {
                        metaEntity.setDateField(field);
                      }
                      field.setMetaEntity(metaEntity);
                      field.setFieldCode(fieldDTO.getFieldCode());
                      field.setColumnIndex(fieldDTO.getColumnIndex());
                      field.setIsHierarchical(fieldDTO.getIsHierarchical());
                      field.setFieldType(fieldDTO.getFieldType());
                      field.setDisplayName(fieldDTO.getDisplayName());
                      field.setActive(true);
                      return field;
                    })
                    .collect(Collectors.toSet())
    );
    entityRepository.save(metaEntity);
  }

  /**
   * It checks field-code uniqueness, that the date field exists and is TIMESTAMP_IN_MILLIS, and
   * the column rules for hierarchical fields. It also fills in missing field types on the DTO,
   * which upsertEntity then stores, so it has to run before the mapping.
   */
  private void validateDTO(EntityMetaDTO entityMetaDTO) {
    Set<String> fieldCodes = entityMetaDTO.getFields().stream().map(EntityFieldDTO::getFieldCode).collect(Collectors.toSet());
    // Duplicate codes shrink the set. For example, codes [a, b, a] give list size 3 against set
    // size 2, and the call throws.
    if (entityMetaDTO.getFields().size() != fieldCodes.size()) {
      throw new ExpenseInvoicingException("Field Code must be unique");
    }
    if (StringUtils.isNotBlank(entityMetaDTO.getDateFieldCode())
            && !fieldCodes.contains(entityMetaDTO.getDateFieldCode())) {
      throw new ExpenseInvoicingException("Invalid Date Field Code");
    }
    Set<Integer> columnIndices = new HashSet<>();
    entityMetaDTO.getFields().forEach(entityFieldDTO -> {
      // A hierarchical field needs a column index from 0 to ENTITY_ROW_COLUMNS inclusive, a type
      // other than FREE_TEXT, and a column not already used. For example, two hierarchical fields
      // both at column 1 make the second one throw.
      if (entityFieldDTO.getIsHierarchical() && (
              entityFieldDTO.getColumnIndex() == null
                      || entityFieldDTO.getColumnIndex() > MetaEntityConstants.ENTITY_ROW_COLUMNS
                      || entityFieldDTO.getColumnIndex() < 0
                      || FieldType.FREE_TEXT.equals(entityFieldDTO.getFieldType())
                      || columnIndices.contains(entityFieldDTO.getColumnIndex())
      )) {
        throw new ExpenseInvoicingException("Hierarchical field validations failed");
      }
      if (entityFieldDTO.getIsHierarchical()) {
        columnIndices.add(entityFieldDTO.getColumnIndex());
      }
      // A missing type defaults to SHORT_TEXT for hierarchical fields and FREE_TEXT otherwise. The
      // defaulting happens after the FREE_TEXT check above.
      if (entityFieldDTO.getFieldType() == null) {
        if (entityFieldDTO.getIsHierarchical()) {
          entityFieldDTO.setFieldType(FieldType.SHORT_TEXT);
        } else {
          entityFieldDTO.setFieldType(FieldType.FREE_TEXT);
        }
      }
      // This runs after the defaulting step. A date field sent with no type therefore receives a
      // text type and is rejected here.
      if (StringUtils.isNotBlank(entityMetaDTO.getDateFieldCode())
              && entityFieldDTO.getFieldCode().equals(entityMetaDTO.getDateFieldCode())
              && !FieldType.TIMESTAMP_IN_MILLIS.equals(entityFieldDTO.getFieldType())) {
        throw new ExpenseInvoicingException("Invalid Date Field Code");
      }
    });
  }

  public String entityCodeMapper(String entityCode) {
    // Only this one code is rewritten; any other code, including null, is returned unchanged.
    if ("PILOT_REGULAR_PAYOUT_EXPENSE".equals(entityCode)) {
      return "PILOT_RELAY_PAYOUT_EXPENSE";
    }
    return entityCode;
  }

  @Override
  public Optional<MetaEntity> getEntityByCode(final String entityCode) {
    // Only active entities are found, so an inactive entity is reported as absent.
    return entityRepository.findByEntityCodeAndIsActiveIsTrue(entityCodeMapper(entityCode));
  }

  private MetaEntity getByCodeAndFailFast(final String entityCode) {
    // Callers get an exception naming the requested code, not the mapped one.
    return getEntityByCode(entityCode).orElseThrow(() -> new ExpenseInvoicingException("Entity " + entityCode + " not found"));
  }

  @Override
  public List<EntityField> getByFieldDTO(final Collection<EntityMetaFieldDTO> entityMetaFields) {
    // Field codes are grouped by entity code so each entity is resolved once and its fields are
    // fetched in one query. An unknown entity code aborts the whole call.
    final Map<String, List<String>> entityVsFieldMap =
            entityMetaFields.stream()
                    .collect(Collectors.groupingBy(EntityMetaFieldDTO::getEntityCode, Collectors.mapping(EntityMetaFieldDTO::getFieldCode, Collectors.toList())));
    final List<EntityField> entityFields = new ArrayList<>();
    entityVsFieldMap.forEach((entityCode, fieldCodes) ->
            entityFields.addAll(entityFieldRepository.findByMetaEntityAndFieldCodeInAndIsActiveIsTrue(getByCodeAndFailFast(entityCode), fieldCodes))
    );
    return entityFields;
  }

  @Override
  @Transactional
  public List<EntityMetaDTO> getEntityByCodeIn(Set<String> entityCode) {
    // Codes are mapped before the query, so requesting both the legacy code and its replacement
    // returns that entity once.
    return entityRepository.findByEntityCodeInAndIsActiveIsTrue(
            entityCode.stream().map(this::entityCodeMapper).collect(Collectors.toList())
    ).stream().map(this::convert).collect(Collectors.toList());
  }

  @Override
  public EntityMetaDTO getEntityDTOByCode(String entityCode) {
    // When no active entity matches, this returns null rather than an empty Optional.
    return getEntityByCode(entityCode).map(this::convert).orElse(null);
  }

  private EntityFieldDTO convert(EntityField entityField) {
    return EntityFieldDTO.builder()
            .fieldType(entityField.getFieldType())
            .isHierarchical(entityField.getIsHierarchical())
            .fieldCode(entityField.getFieldCode())
            .columnIndex(entityField.getColumnIndex())
            .fieldId(entityField.getId())
            .displayName(entityField.getDisplayName())
            .build();
  }

  /**
   * It maps every field in the entity's collection without checking the active flag.
   */
  private EntityMetaDTO convert(MetaEntity metaEntity) {
    return EntityMetaDTO.builder()
            .entityId(metaEntity.getId())
            // the date field is optional for an entity
            .dateFieldCode(metaEntity.getDateField() == null ? null : metaEntity.getDateField().getFieldCode())
            .entityCode(metaEntity.getEntityCode())
            .ignoreUnknownProperties(metaEntity.getIgnoreUnknownProperties())
            .fields(metaEntity.getEntityFields()
            .stream()
            .map(this::convert).collect(Collectors.toList()))
            .build();
  }
}
