/*
 * Stores and reads rows of metadata-defined entities, where each field of an entity is kept in one
 * of two places. Hierarchical fields live in numbered "columnN" bean properties on EntityRow,
 * reached reflectively through a property-descriptor map that init builds once. Other fields live
 * in separate EntityAttribute records that hold JSON-serialised values. Upserts validate each
 * incoming value and route it to the right store through setFieldValue, while reads merge both
 * stores back into a field-code map through convert. The two migrate methods move one field
 * between the stores, working page by page.
 */
package com.dortavik.expense.invoicing.service.meta.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.expense.invoicing.dao.mysql.EntityRowDAO;
import com.dortavik.expense.invoicing.dto.meta.EntityFieldDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityMetaDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowStatusDTO;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityAttribute;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityField;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityRow;
import com.dortavik.expense.invoicing.entity.mysql.meta.MetaEntity;
import com.dortavik.expense.invoicing.enums.FieldType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.meta.EntityAttributeRepository;
import com.dortavik.expense.invoicing.repository.mysql.meta.EntityRowRepository;
import com.dortavik.expense.invoicing.service.meta.EntityMetaService;
import com.dortavik.expense.invoicing.service.meta.EntityRowService;
import com.dortavik.expense.invoicing.service.meta.listeners.EntityRowUpsertListenerDirectory;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.expense.invoicing.utils.MetaEntityConstants;
import com.dortavik.finance.response.PaginatedResponse;

import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class EntityRowServiceImpl implements EntityRowService {

  /**
   * Resolves entity codes into entity metadata or DTOs, and is used by every public read,
   * upsert-by-code and migration path.
   */
  final private EntityMetaService entityMetaService;
  final private EntityRowRepository entityRowRepository;
  final private EntityAttributeRepository entityAttributeRepository;
  /**
   * Runs the filtered count and row queries, and is given column names built by
   * getHierarchicalColumnName as filter keys.
   */
  final private EntityRowDAO entityRowDao;
  /**
   * Serialises flat attribute values to JSON on write and parses them back on read.
   */
  final private ObjectMapper objectMapper;
  // EntityRow bean properties by name, used to access the "columnN" fields reflectively
  private Map<String, PropertyDescriptor> entityRowMethodMap;

  {
    // Starts empty so lookups find no descriptors until init runs; if introspection fails, the map
    // stays empty.
    this.entityRowMethodMap = new HashMap<>();
  }

  @PostConstruct
  public void init() {
    try {
      // Keys are bean property names, so a getter named getColumn3 is stored under "column3",
      // matching what getHierarchicalColumnName produces.
      entityRowMethodMap = Arrays.stream(Introspector.getBeanInfo(EntityRow.class)
        .getPropertyDescriptors())
        .collect(Collectors.toMap(FeatureDescriptor::getName, Function.identity()));
    } catch (IntrospectionException e) {
      log.error("Could not initialize property descriptors for EntityRow {}", ExceptionUtils.getFullStackTrace(e));
    }
  }

  @Override
  public void setColumnValue(final EntityRow row, final Integer columnIndex, final String value) {
    // Looks up the setter for the numbered column and calls it on the row; reflective failures are
    // logged and the row is left unchanged.
    try {
      entityRowMethodMap.get(getHierarchicalColumnName(columnIndex))
        .getWriteMethod()
        .invoke(row, value);
    } catch (IllegalAccessException | InvocationTargetException e) {
      log.error("Could not write with property descriptors for EntityRow {}, e {}",
        row, ExceptionUtils.getFullStackTrace(e));
    }
  }

  /**
   * Maps a column index to its bean property name, for example 3 becomes "column3"; this name is
   * also used as a filter key for the DAO.
   */
  private String getHierarchicalColumnName(final Integer columnIndex) {
    return "column" + columnIndex;
  }

  @Override
  public Optional<String> getColumnValue(final EntityRow row, final Integer columnIndex) {
    // Calls the column's getter and turns a null or blank result into an empty Optional, so a
    // column holding "" or "  " counts as absent to callers such as filterEmptyRows and
    // mergeEntity.
    try {
      return Optional.ofNullable(entityRowMethodMap.get("column" + columnIndex)
        .getReadMethod()
        .invoke(row))
        .map(String::valueOf)
        .filter(StringUtils::isNotBlank);
    } catch (IllegalAccessException | InvocationTargetException e) {
      log.error("Could not write with property descriptors for EntityRow {}, e {}",
        row, ExceptionUtils.getFullStackTrace(e));
    }
    // Reached only after a reflective failure has been logged.
    return Optional.empty();
  }

  @Override
  @Transactional
  public void upsertEntityRow(final EntityMetaDTO entityMetaDTO, final EntityRowDTO entityRowDTO) {

    // Matches only an active row with this code; if none is found a new row is created, so an
    // inactive row with the same code is not reused here.
    final EntityRow entityRow = entityRowRepository.findByEntityIdAndRowCodeAndIsActiveIsTrue(
      entityMetaDTO.getEntityId(),
      entityRowDTO.getEntityRowCode()).orElseGet(EntityRow::new);

    entityRow.setRowCode(entityRowDTO.getEntityRowCode());
    entityRow.setEntityId(entityMetaDTO.getEntityId());
    // The row is saved first so that a new row has an id that its attributes can reference.
    final Long entityRowId = entityRowRepository.save(entityRow).getId();

    final List<EntityAttribute> entityAttributes = entityAttributeRepository.findByEntityRowIdAndIsActiveIsTrue(
      entityRow.getId());

    // Every currently active attribute is marked inactive up front; setFieldValue reactivates the
    // ones the request still carries, so fields left out of the request end up inactive. Those
    // left out are not passed to saveAll below, so their change depends on the surrounding
    // transaction.
    CommonUtils.getNonNull(entityAttributes)
      .forEach(entityField -> entityField.setActive(false));

    // Indexed by field id so setFieldValue can reuse a row's existing attribute record instead of
    // inserting a duplicate; two active attributes with the same field id make toMap throw.
    final Map<Long, EntityAttribute> attributeMap = CommonUtils.getNonNull(entityAttributes)
      .stream()
      .collect(Collectors.toMap(EntityAttribute::getFieldId, Function.identity()));
    final Map<String, EntityFieldDTO> entityFieldMap = entityMetaDTO.getFields()
      .stream()
      .collect(Collectors.toMap(EntityFieldDTO::getFieldCode, Function.identity()));
    // Each request entry is routed through setFieldValue; hierarchical fields and ignored unknown
    // keys return null and are dropped, so only flat attributes are collected for saving.
    final Set<EntityAttribute> updatedAttributes = entityRowDTO.getFieldValues()
      .entrySet()
      .stream()
        .map(entry -> setFieldValue(entityMetaDTO, entityFieldMap.get(entry.getKey()), entityRow, entry.getKey(), entry.getValue(), attributeMap, entityRowId))
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    entityAttributeRepository.saveAll(updatedAttributes);

    // The date column is set only when the entity declares a date field and the request has a
    // value for it; the value must be numeric as text, for example 1234 becomes 1234L, otherwise
    // Long.valueOf throws.
    if (entityMetaDTO.getDateFieldCode() != null && entityRowDTO.getFieldValues().get(entityMetaDTO.getDateFieldCode()) != null) {
      entityRow.setDateColumn(Long.valueOf(entityRowDTO.getFieldValues().get(entityMetaDTO.getDateFieldCode()).toString()));
    }

    // Listeners registered for the entity code are called after all writes and receive the
    // incoming DTO unchanged.
    EntityRowUpsertListenerDirectory.getListeners(entityRowDTO.getEntityCode())
      .forEach(entityRowUpsertListenerService -> entityRowUpsertListenerService.handleUpdate(entityRowDTO));

  }

  @Override
  @Transactional
  public void upsertEntityRow(final EntityRowDTO entityRowDTO) {
    // Resolves the entity metadata from the DTO's entity code and then runs the full upsert.
    upsertEntityRow(entityMetaService.getEntityDTOByCode(entityRowDTO.getEntityCode()) , entityRowDTO);
  }

  private EntityAttribute setFieldValue(final EntityMetaDTO entity, final EntityFieldDTO field, final EntityRow entityRow, final String fieldKey, final Object value, final Map<Long, EntityAttribute> attributeMap, final Long entityRowId) {
    // A null field means the request key is not a field code of the entity.
    if (field != null) {
      // The field type's validation function decides first; a failing value throws before anything
      // is written for that field.
      if (field.getFieldType().getValidations().apply(value)) {
        final String fieldValue = buildFieldValue(field.getFieldType(), value);
        // Flat fields return an attribute for the caller to save, while hierarchical fields are
        // written straight onto the row and return null.
        if (!field.getIsHierarchical()) {
          final EntityAttribute entityAttribute = Optional.ofNullable(
            attributeMap.get(field.getFieldId()))
            .orElseGet(EntityAttribute::new);
          entityAttribute.setFieldId(field.getFieldId());
          entityAttribute.setValue(fieldValue);
          entityAttribute.setActive(true);
          entityAttribute.setEntityRowId(entityRowId);
          return entityAttribute;
        } else {
          // A null value is written as "", which getColumnValue later reports as absent.
          setColumnValue(entityRow, field.getColumnIndex(), Optional.ofNullable(value)
            .map(Object::toString)
            .orElse(""));
        }
      } else {
        throw new ExpenseInvoicingException("Failed validation for " + field.getFieldCode() + " " + value);
      }
    } else {
      // When the entity ignores unknown properties the key is skipped silently; otherwise it is
      // logged and the whole upsert fails.
      if (entity.getIgnoreUnknownProperties()) {
        return null;
      }
      log.info("Unknown field for entity {}, entry {}", entity, fieldKey);
      throw new ExpenseInvoicingException("Unknown field " + fieldKey);
    }
    return null;
  }

  /**
   * Every field type currently takes the default branch, so the value is stored as its JSON text:
   * "abc" becomes "\"abc\"", 5 becomes "5", and null becomes "null".
   */
  private String buildFieldValue(final FieldType fieldType, final Object value) {
    switch (fieldType) {
      default:
        try {
          return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
          throw new ExpenseInvoicingException("Failed to map value for type " + fieldType.name());
        }
    }
  }

  /**
   * Reverses buildFieldValue for reading: "\"abc\"" yields abc, JSON null or a missing value
   * yields "", and text that cannot be parsed is logged and returned unchanged.
   */
  private String getAttributeValue(final FieldType fieldType, final String value) {
    switch (fieldType) {
      default:
        return Optional.ofNullable(value)
          .map(jsonString -> {
            try {
              return Optional.ofNullable(objectMapper.readValue(jsonString, String.class))
                .orElse("");
            } catch (IOException e) {
              log.warn("Failed to convert attribute value {} {} {}", fieldType, value, ExceptionUtils.getFullStackTrace(e));
              return value;
            }
          })
          .orElse("");
    }
  }

  @Override
  @Transactional
  public Optional<EntityRowDTO> getEntityRow(final String entityCode, final String rowCode) {
    // Empty when the entity code or an active row with this code is unknown; otherwise the row is
    // joined with its active attributes and converted.
    return entityMetaService.getEntityByCode(entityCode)
      .flatMap(entity -> entityRowRepository.findByEntityIdAndRowCodeAndIsActiveIsTrue(entity.getId(),
        rowCode)
        .map(entityRow -> convert(entity, entity.getEntityFields(),
          entityAttributeRepository.findByEntityRowIdAndIsActiveIsTrue(entityRow.getId()),
          entityRow)));
  }

  @Override
  @Transactional
  public PaginatedResponse<EntityRowDTO> getByFilters(final String entityCode, final Map<String, List<String>> params, final Long from, final Long to, final Integer page, final Integer size) {
    // The page index passed on is one less than the sanitised page number, for example 1 becomes
    // 0.
    final PageRequest pageRequest = CommonUtils.sanitizePageRequest(size, page);
    return entityMetaService.getEntityByCode(entityCode)
      .map(entity -> getByFilters(entity,
        params,
        (entity.getDateField() != null) && from != null && to != null,
        from,
        to,
        pageRequest.getPageNumber() - 1,
        pageRequest.getPageSize()))
      .orElseThrow(() -> new ExpenseInvoicingException("Invalid entity code " + entityCode));
  }

  @Override
  public List<EntityRow> getByFilters(final Set<Long> entityIds, final Long from, final Long to, final Integer page, final Integer size) {
    // These cross-entity queries always filter by date and use no column filters.
    return entityRowDao.getRowsByFilter(entityIds, Collections.emptyMap(), true, from , to, page, size);
  }

  @Override
  public Long getCountByFilters(final Set<Long> entityIds, final Long from, final Long to) {
    return entityRowDao.getCountByFilter(entityIds, Collections.emptyMap(), true, from , to);
  }

  private PaginatedResponse<EntityRowDTO> getByFilters(final MetaEntity metaEntity, final Map<String, List<String>> filterParams, final boolean dateFiltered, final Long from, final Long to, final Integer page, final Integer size) {

    // Only parameters whose key is the code of a hierarchical field are kept, rekeyed to its
    // column name; for example a filter on field "region" stored in column 2 becomes "column2".
    // All other parameters are dropped without error.
    final Map<String, List<String>> allowedFilters = metaEntity.getEntityFields()
      .stream()
      .filter(EntityField::getIsHierarchical)
      .filter(field -> filterParams.containsKey(field.getFieldCode()))
      .collect(Collectors.toMap(field -> getHierarchicalColumnName(field.getColumnIndex()), field -> filterParams.get(field.getFieldCode())));

    final Long count = entityRowDao.getCountByFilter(Collections.singletonList(metaEntity.getId()), allowedFilters, dateFiltered, from, to);

    // The count comes first so that an empty result skips both the row query and the attribute
    // lookup.
    if (count > 0) {

      final List<EntityRow> entityRows = entityRowDao.getRowsByFilter(Collections.singletonList(metaEntity.getId()), allowedFilters, dateFiltered, from, to, page, size);

      // Fetches active attributes for the whole page in one query, grouped by row id; a row with
      // no active attributes gets null from this map.
      final Map<Long, List<EntityAttribute>> attributeMap = entityAttributeRepository.findByEntityRowIdInAndIsActiveIsTrue(
        entityRows.stream()
          .map(BaseEntity::getId)
          .collect(Collectors.toSet())).stream()
        .collect(Collectors.groupingBy(EntityAttribute::getEntityRowId));

      return new PaginatedResponse<>(entityRows.stream()
        .map(row -> convert(metaEntity, metaEntity.getEntityFields(), attributeMap.get(row.getId()), row))
        .collect(Collectors.toList()), count, page, size);
    }
    return new PaginatedResponse<>(Collections.emptyList(), count, page, size);
  }

  @Override
  @Transactional
  public PaginatedResponse<EntityRowDTO> getByFilters(final String entityCode, final Map<String, List<String>> params, final Integer page, final Integer size) {
    return getByFilters(entityCode, params, null, null, page, size);
  }

  @Override
  @Transactional
  public void upsertRowsAndSoftDeleteOldRows(
      final Long entityId,
      final Collection<EntityRow> rows,
      final Integer durationColumnIndex,
      final Duration duration,
      final Integer durationId) {
    // The window runs from the start of period durationId to the start of the next period,
    // covering exactly one period of the given duration.
    final Long from = DurationUtils.getDateTimeFromDurationId(duration, durationId).getMillis();
    final Long to = DurationUtils.getDateTimeFromDurationId(duration, durationId + 1).getMillis();
    // Every active row of the entity in that window is marked inactive, further narrowed to rows
    // whose duration column equals the duration name when a column index is given. Incoming rows
    // are reactivated by mergeEntity below, so rows missing from the input stay inactive.
    entityRowDao.getRowsByFilter(
        Collections.singletonList(entityId),
        Optional.ofNullable(durationColumnIndex).map(index ->
            Collections.singletonMap(
                getHierarchicalColumnName(index),
                Collections.singletonList(duration.name()))).orElse(Collections.emptyMap()),
        true,
        from,
        to,
        null,
        null).forEach(row -> row.setActive(false));
    // Existing rows are matched by row code whatever their active flag, so an incoming row updates
    // the stored row instead of duplicating it; duplicate stored codes make toMap throw.
    final Map<String, EntityRow> entityRowMap =
        entityRowRepository.findByEntityIdAndRowCodeIn(entityId, rows.stream()
            .map(EntityRow::getRowCode)
            .collect(Collectors.toSet()))
            .stream()
            .collect(Collectors.toMap(EntityRow::getRowCode, Function.identity()));
    // A row code with no stored row is kept as the incoming row itself; otherwise the incoming
    // values are merged into the stored row.
    rows.forEach(entityRow -> entityRowMap.put(entityRow.getRowCode(),
            mergeEntity(entityRowMap.get(entityRow.getRowCode()), entityRow)));
    // Rows in which every column is blank are left out of the save.
    final List<EntityRow> filteredRows = filterEmptyRows(entityRowMap.values());
    entityRowRepository.saveAll(filteredRows);
  }

  private List<EntityRow> filterEmptyRows(final Collection<EntityRow> values) {
    // Keeps a row only if at least one column from 0 to ENTITY_ROW_COLUMNS minus 1 holds a
    // non-blank value.
    return values.stream()
        .filter(entityRow -> IntStream.range(0, MetaEntityConstants.ENTITY_ROW_COLUMNS)
            .boxed()
            .map(i -> getColumnValue(entityRow, i))
            .anyMatch(Optional::isPresent))
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public List<EntityRowStatusDTO> getRowStatus(
      final String entityCode,
      final List<String> entityRowList) {
    // An empty list and a list longer than MAX_UPLOAD_LIMIT are both rejected before any lookup.
    if (CollectionUtils.isEmpty(entityRowList)) {
      throw new ExpenseInvoicingException("Empty request");
    } else if (entityRowList.size() > MetaEntityConstants.MAX_UPLOAD_LIMIT) {
      throw new ExpenseInvoicingException("Max Limit exceeded");
    }
    final Set<String> entityRows =
        entityMetaService.getEntityByCode(entityCode)
            .map(entity -> entityRowRepository
                .findByEntityIdAndRowCodeInAndIsActiveIsTrue(
                    entity.getId(), entityRowList).stream()
                .map(EntityRow::getRowCode).collect(Collectors.toSet()))
            .orElseThrow(() -> new ExpenseInvoicingException("Invalid entity code " + entityCode));
    // The result follows the order of the request, duplicates included; a code is marked consumed
    // only when an active row with that code exists.
    return entityRowList.stream()
        .map(rowCode -> EntityRowStatusDTO.builder().entityRowCode(rowCode)
            .consumed(entityRows.contains(rowCode)).build())
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public void migrateToFlat(final String entityCode, final String fieldCode) {
    // Runs only when the entity exists and the field is currently hierarchical; otherwise nothing
    // happens.
    entityMetaService
        .getEntityByCode(entityCode)
        .flatMap(entity -> entity.getEntityFields()
            .stream()
            .filter(field -> field.getFieldCode().equals(fieldCode) && field
                .getIsHierarchical())
            .findAny())
        .ifPresent(entityField -> {
          final Long count = entityRowDao
              .getCountByFilter(
                  Collections.singletonList(entityField.getMetaEntity().getId()),
                  Collections.emptyMap(), false, null, null);
          log.info("found {} rows for migration {}", count, fieldCode);
          // Ceiling division gives the number of pages: with a page size of 100 and 250 rows, (250
          // + 99) / 100 = 3 pages, numbered 0 to 2.
          final Long numIterations =
              (count + MetaEntityConstants.MIGRATION_PAGE_SIZE - 1) / (MetaEntityConstants.MIGRATION_PAGE_SIZE);
          IntStream.range(0, numIterations.intValue()).forEach(page -> {
            log.info("collecting page {} of {} for migration {}", page + 1, numIterations,
                fieldCode);
            final List<EntityAttribute> entityAttributes = new ArrayList<>();
            entityRowDao
                .getRowsByFilter(
                    Collections.singletonList(entityField.getMetaEntity().getId()),
                    Collections.emptyMap(), false, null, null, page,
                    MetaEntityConstants.MIGRATION_PAGE_SIZE)
                .forEach(entityRow -> {
                  // A blank column becomes null and is stored as the JSON text "null", which
                  // getAttributeValue later reads back as "".
                  final String migratedValue = buildFieldValue(entityField.getFieldType(),
                      getColumnValue(entityRow, entityField.getColumnIndex()).orElse(null));
                  // The column is cleared after its value is read, so the field is stored only as
                  // the new attribute.
                  setColumnValue(entityRow, entityField.getColumnIndex(), null);
                  entityAttributes.add(EntityAttribute.builder().entityRowId(entityRow.getId())
                      .fieldId(entityField.getId())
                      .value(migratedValue)
                      .build());
                });
            entityAttributeRepository.saveAll(entityAttributes);
          });
          // The field metadata is switched only after every page is done, so the column index is
          // released last.
          entityField.setColumnIndex(null);
          entityField.setIsHierarchical(false);
        });
  }

  @Override
  @Transactional
  public void migrateToHierarchical(final String entityCode, final String fieldCode,
      final Integer columnIndex) {
    // Runs only when the field is currently flat and no field of the entity already uses the
    // target column index.
    entityMetaService
        .getEntityByCode(entityCode)
        .flatMap(entity -> entity.getEntityFields()
            .stream()
            .filter(field -> field.getFieldCode().equals(fieldCode) && !field
                .getIsHierarchical())
            .findAny()
            .filter(field -> entity.getEntityFields().stream()
                .map(EntityField::getColumnIndex)
                .filter(Objects::nonNull)
                .noneMatch(fieldIndex -> fieldIndex.equals(columnIndex))))
        .ifPresent(entityField -> {
          final Long count = entityRowDao
              .getCountByFilter(
                  Collections.singletonList(entityField.getMetaEntity().getId()),
                  Collections.emptyMap(), false, null, null);
          log.info("found {} rows for migration {}", count, fieldCode);
          final Long numIterations =
              (count + MetaEntityConstants.MIGRATION_PAGE_SIZE - 1) / (MetaEntityConstants.MIGRATION_PAGE_SIZE);
          IntStream.range(0, numIterations.intValue()).forEach(page -> {
            log.info("collecting page {} of {} for migration {}", page + 1, numIterations,
                fieldCode);
            final List<EntityRow> entityRows = entityRowDao
                .getRowsByFilter(
                    Collections.singletonList(entityField.getMetaEntity().getId()),
                    Collections.emptyMap(), false, null, null, page,
                    MetaEntityConstants.MIGRATION_PAGE_SIZE);
            // Attributes are loaded for this page's rows and this field only, indexed by row id;
            // two active attributes for one row make toMap throw.
            final List<Long> entityRowIds = entityRows.stream().map(BaseEntity::getId).collect(
                Collectors.toList());
            final List<EntityAttribute> entityAttributes = entityAttributeRepository
                .findByEntityRowIdInAndFieldIdAndIsActiveIsTrue(
                    entityRowIds, entityField.getId());
            final Map<Long, EntityAttribute> entityAttributeMap = entityAttributes.stream()
                .collect(Collectors.toMap(EntityAttribute::getEntityRowId, Function.identity()));
            // A row without an active attribute for the field gets "", which reads back as absent;
            // other values are decoded from JSON before being written.
            entityRows.forEach(entityRow -> setColumnValue(entityRow, columnIndex,
                    Optional.ofNullable(entityAttributeMap.get(entityRow.getId()))
                        .map(attribute -> getAttributeValue(
                            entityField.getFieldType(),
                            attribute.getValue()))
                        .orElse("")));
            // The old attributes are deactivated rather than deleted once their values have been
            // copied into the column.
            entityAttributes.forEach(attribute -> attribute.setActive(false));

          });
          // The field is marked hierarchical only after every page has been copied.
          entityField.setColumnIndex(columnIndex);
          entityField.setIsHierarchical(true);
        });

  }

  /**
   * With no stored row, the incoming row is used as it is. Otherwise the stored row is
   * reactivated, takes the incoming date even when it is null, and takes only the incoming columns
   * that are non-blank, so a blank incoming column keeps the stored value.
   */
  private EntityRow mergeEntity(final EntityRow originalRow, final EntityRow updatedRow) {

    return Optional.ofNullable(originalRow)
      .map(row -> {
        originalRow.setDateColumn(updatedRow.getDateColumn());
        originalRow.setActive(true);
        IntStream.range(0, MetaEntityConstants.ENTITY_ROW_COLUMNS)
          .forEach(index -> getColumnValue(updatedRow, index)
            .ifPresent(value -> setColumnValue(originalRow, index, value)));
        return originalRow;
      })
      .orElse(updatedRow);
  }

  private Map<String, Object> convertFieldValues(final Set<EntityField> entityField, final List<EntityAttribute> entityAttributes, final EntityRow entityRow, final Map<Long, EntityField> fieldMap) {
    // Maps each attribute's value under its field, looked up by field id in the entity's field
    // map; two attributes for the same field make toMap throw.
    final Map<EntityField, String> attributeMap = CommonUtils.getNonNull(entityAttributes)
      .stream()
        .collect(Collectors.toMap(attribute -> fieldMap.get(attribute.getFieldId()), EntityAttribute::getValue));
    // Every field of the entity gets an entry, so a field with no stored value appears with "".
    return entityField.stream()
      .collect(Collectors.toMap(EntityField::getFieldCode, field -> getFieldValue(entityRow, field, attributeMap)));
  }

  private String getFieldValue(final EntityRow entityRow, final EntityField field, final Map<EntityField, String> attributeMap) {
    // Reads from the row column for hierarchical fields and from the decoded attribute for flat
    // fields.
    if (field.getIsHierarchical()) {
      return getColumnValue(entityRow, field.getColumnIndex()).orElse("");
    } else {
      return getAttributeValue(field.getFieldType(), attributeMap.get(field));
    }
  }

  private EntityRowDTO convert(final MetaEntity metaEntity, final Set<EntityField> entityFields, final List<EntityAttribute> entityAttributes, final EntityRow entityRow) {
    // Field ids are taken from the entity's own field set, which lets attributes be resolved back
    // to their fields in convertFieldValues.
    final Map<Long, EntityField> fieldMap = metaEntity.getEntityFields()
      .stream()
      .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    return EntityRowDTO.builder()
      .entityCode(metaEntity.getEntityCode())
      .entityRowCode(entityRow.getRowCode())
      .fieldValues(convertFieldValues(entityFields, entityAttributes, entityRow, fieldMap))
      .build();
  }

}
