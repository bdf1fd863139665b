/*
 * Stores accumulator definitions and runs them to roll rows of several source meta entities up
 * into one row per join key of a single target entity for one time window. On write,
 * upsertEntityAccumulator validates the DTO tree and resolves every referenced field to an
 * EntityField in one lookup. It then deactivates the stored children, reuses those whose code or
 * target field reappears, and rebuilds the rest. On run, accumulate pages through source rows and
 * builds a join key from the join-constraint columns. Each row is transmuted into a partial target
 * row through the accumulator tree, then merged into the row for its key; countSet is shared by
 * both steps for COUNT. The read side converts stored definitions back to DTOs and caches them per
 * entity code.
 */
package com.dortavik.expense.invoicing.service.meta.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.expense.invoicing.dto.meta.AccumulatedFieldDTO;
import com.dortavik.expense.invoicing.dto.meta.AccumulatorDTO;
import com.dortavik.expense.invoicing.dto.meta.AccumulatorMappedFieldDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityAccumulatorDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityFilterConstraintDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityMetaFieldDTO;
import com.dortavik.expense.invoicing.dto.meta.JoinConstraintDTO;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.invoicing.entity.mysql.meta.AccumulatedField;
import com.dortavik.expense.invoicing.entity.mysql.meta.Accumulator;
import com.dortavik.expense.invoicing.entity.mysql.meta.AccumulatorMappedField;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityAccumulator;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityField;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityRow;
import com.dortavik.expense.invoicing.entity.mysql.meta.FilterConstraint;
import com.dortavik.expense.invoicing.entity.mysql.meta.JoinConstraint;
import com.dortavik.expense.invoicing.entity.mysql.meta.JoinConstraintField;
import com.dortavik.expense.invoicing.entity.mysql.meta.MetaEntity;
import com.dortavik.expense.invoicing.enums.AccumulatorType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.meta.EntityAccumulatorRepository;
import com.dortavik.expense.invoicing.service.meta.EntityAccumulatorService;
import com.dortavik.expense.invoicing.service.meta.EntityMetaService;
import com.dortavik.expense.invoicing.service.meta.EntityRowService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.expense.invoicing.utils.MetaEntityConstants;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class EntityAccumulatorServiceImpl implements EntityAccumulatorService {

  /**
   * Static, so it is shared by every instance: at most 50 entity codes, each expiring ten minutes
   * after it is written. Only getActiveAccumulatorsByEntityCode fills it, and
   * upsertEntityAccumulator does not touch it, so a cached list can lag behind a stored change
   * until it expires.
   */
  private static final Cache<String, List<EntityAccumulatorDTO>> mappedEntityCodeVSAccumulatorDTOCache =
      CacheBuilder.newBuilder().concurrencyLevel(4)
          .maximumSize(50)
          .expireAfterWrite(10, TimeUnit.MINUTES).build();

  private final EntityAccumulatorRepository entityAccumulatorRepository;

  private final EntityRowService entityRowService;

  private final EntityMetaService entityMetaService;

  @Override
  @Transactional
  public void upsertEntityAccumulator(EntityAccumulatorDTO accumulatorDTO) {
    // Looks up the active accumulator with this code, or starts a new one, so one method covers
    // both create and update. Validation runs next and throws before any field of the entity is
    // changed.
    final EntityAccumulator entityAccumulator = entityAccumulatorRepository
        .findByAccumulatorCodeAndIsActiveIsTrue(accumulatorDTO.getCode()).orElseGet(EntityAccumulator::new);
    // Maps every entity/field pair referenced anywhere in the DTO to its stored EntityField. All
    // the upsert helpers below resolve fields only through this map.
    Map<EntityMetaFieldDTO, EntityField> fieldMap = validateEntityAccumulatorDTO(accumulatorDTO);
    entityAccumulator.setAccumulatorCode(accumulatorDTO.getCode());
    entityAccumulator.setCron(accumulatorDTO.getCron());
    entityAccumulator.setFixedDelay(accumulatorDTO.getFixedDelay());
    entityAccumulator.setDuration(accumulatorDTO.getDuration());
    // Every stored join constraint and its fields is marked inactive first. upsertJoinConstraints
    // reactivates constraints whose code reappears, so any constraint missing from the new DTO
    // stays soft-deleted.
    CommonUtils.getNonNull(entityAccumulator.getJoinConstraints())
        .forEach(joinConstraint -> {
          joinConstraint.getJoinConstraintFields().forEach(joinConstraintField -> joinConstraintField.setActive(false));
          joinConstraint.setActive(false);
        });
    // Existing accumulated fields are deactivated together with their whole accumulator trees. A
    // reused field is reactivated by upsertAccumulatorFields, and its root accumulator is reused
    // while its descendants are rebuilt.
    CommonUtils.getNonNull(entityAccumulator.getAccumulatedFields())
        .forEach(accumulatorField -> {
          softDeleteAccumulator(accumulatorField.getParentAccumulator());
          accumulatorField.setActive(false);
        });
    entityAccumulator.setJoinConstraints(
        upsertJoinConstraints(entityAccumulator, accumulatorDTO.getJoinConstraintDTOs(),
            fieldMap
        ));
    entityAccumulator.setAccumulatedFields(
        upsertAccumulatorFields(entityAccumulator, accumulatorDTO.getAccumulatedFieldDTOS(),
            fieldMap
        ));
    entityAccumulatorRepository.save(entityAccumulator);
  }

  /**
   * Recursively marks the accumulator, its mapped fields, their filter constraints and all
   * descendant accumulators inactive. A null accumulator is ignored, but the mapped-field and
   * child collections are read without a null guard.
   */
  private void softDeleteAccumulator(Accumulator accumulator) {
    if (accumulator != null) {
      accumulator.setActive(false);
      accumulator.getMappedEntityFields().forEach(accumulatorMappedField -> {
        CommonUtils.getNonNull(accumulatorMappedField.getFilterConstraints())
            .forEach(filterConstraint -> filterConstraint.setActive(false));
        accumulatorMappedField.setActive(false);
      });
      accumulator.getAccumulators().forEach(this::softDeleteAccumulator);
    }
  }

  /**
   * Indexes the stored accumulated fields by the entity/field code pair of their target field. An
   * incoming DTO with the same pair then reuses and reactivates the stored record instead of
   * creating a second one. Collectors.toMap throws IllegalStateException if two stored fields
   * target the same field.
   */
  private Set<AccumulatedField> upsertAccumulatorFields(EntityAccumulator entityAccumulator,
      List<AccumulatedFieldDTO> accumulatedFieldDTOS,
      Map<EntityMetaFieldDTO, EntityField> fieldMap) {
    Map<EntityMetaFieldDTO, AccumulatedField> accumulatorFieldMap = CommonUtils
        .getNonNull(entityAccumulator.getAccumulatedFields())
        .stream()
        .collect(Collectors
            .toMap(accumulatorField -> buildEntityMetaFieldDTO(accumulatorField.getAccumulatedFieldId()),
                Function.identity()));
    return accumulatedFieldDTOS
        .stream()
        .map(accumulatedFieldDTO -> {
          AccumulatedField accumulatedField = accumulatorFieldMap.getOrDefault(accumulatedFieldDTO.getAccumulatedFieldId(),
              new AccumulatedField());
          accumulatedField.setActive(true);
          accumulatedField.setEntityAccumulator(entityAccumulator);
          // null parent because this accumulator is the root of its tree. A reused field passes
          // its existing root so that it is updated in place.
          Accumulator parentAccumulator = upsertAccumulator(accumulatedField.getParentAccumulator(), null,
              accumulatedFieldDTO.getParentAccumulatorDTO(), fieldMap);
          parentAccumulator.setAccumulatedField(accumulatedField);
          accumulatedField.setParentAccumulator(parentAccumulator);
          // The target field always comes from fieldMap; validation already rejected DTOs whose
          // field ids did not all resolve.
          accumulatedField.setAccumulatedFieldId(fieldMap
              .get(accumulatedFieldDTO.getAccumulatedFieldId()));
          return accumulatedField;
        }).collect(Collectors.toSet());
  }

  /**
   * Only the root of a tree can be reused: mapped fields are always new objects, and children are
   * built with a null original. Type, parent link and active flag are overwritten on every call.
   * The old children were already deactivated by softDeleteAccumulator.
   */
  private Accumulator upsertAccumulator(Accumulator originalAccumulator, Accumulator parentAccumulator,
      AccumulatorDTO parentAccumulatorDTO, Map<EntityMetaFieldDTO, EntityField> fieldMap) {
    Accumulator accumulator = Optional.ofNullable(originalAccumulator).orElseGet(Accumulator::new);
    accumulator.setAccumulatorType(parentAccumulatorDTO.getAccumulatorType());
    accumulator.setParentAccumulator(parentAccumulator);
    accumulator.setActive(true);
    accumulator.setMappedEntityFields(parentAccumulatorDTO.getAccumulatorMappedFieldDTOS().stream()
        .map(mappedFieldDTO -> {
          AccumulatorMappedField accumulatorMappedField = new AccumulatorMappedField();
          accumulatorMappedField.setAccumulator(accumulator);
          accumulatorMappedField.setMappedEntityField(fieldMap.get(mappedFieldDTO.getMappedField()));

          // The lookup map is built from the constraints of the mapped field created just above,
          // not from any previously stored mapped field.
          Map<EntityFilterConstraintDTO, FilterConstraint> filterConstraintMap = CommonUtils
              .getNonNull(accumulatorMappedField.getFilterConstraints())
              .stream().collect(Collectors
                  .toMap(this::buildEntityFilterConstraintDTO, Function.identity()));
          accumulatorMappedField.setFilterConstraints(CommonUtils
              .getNonNull(mappedFieldDTO.getFilterConstraintDTO())
              .stream()
              .map(entityFilterConstraintDTO -> {
                // A filter constraint is identified by its where field plus its constant, the same
                // pair buildEntityFilterConstraintDTO produces.
                FilterConstraint filterConstraint = filterConstraintMap.getOrDefault(entityFilterConstraintDTO,
                    new FilterConstraint());
                filterConstraint.setActive(true);
                filterConstraint.setAccumulatorMappedField(accumulatorMappedField);
                filterConstraint.setConstant(entityFilterConstraintDTO.getConstantValue());
                filterConstraint.setWhereEntityField(fieldMap
                    .get(entityFilterConstraintDTO.getWhereField()));
                return filterConstraint;
              })
              .collect(Collectors.toSet()));
          return accumulatorMappedField;
        })
        .collect(Collectors.toSet()));
    // Recurses into child DTOs with this accumulator as parent. A null child list yields an empty
    // set, so leaves end with no children.
    accumulator.setAccumulators(CommonUtils
        .getNonNull(parentAccumulatorDTO.getAccumulatorDTOS())
        .stream()
        .map(accumulatorDTO -> upsertAccumulator(null, accumulator, accumulatorDTO, fieldMap))
        .collect(Collectors.toSet()));
    return accumulator;
  }

  /**
   * Stored constraints are matched by code. A matching constraint keeps its identity and is
   * reactivated, while its fields are always rebuilt as new records. The incoming list is streamed
   * without a null guard, and toMap throws if two stored constraints share a code.
   */
  private Set<JoinConstraint> upsertJoinConstraints(EntityAccumulator entityAccumulator,
      List<JoinConstraintDTO> joinConstraints, Map<EntityMetaFieldDTO, EntityField> fieldMap) {
    Map<String, JoinConstraint> joinConstraintMap = CommonUtils
        .getNonNull(entityAccumulator.getJoinConstraints())
        .stream()
        .collect(Collectors.toMap(JoinConstraint::getCode, Function.identity()));
    return joinConstraints
        .stream()
        .map(constraint -> {
          JoinConstraint joinConstraint = joinConstraintMap.getOrDefault(constraint.getConstraintCode(),
              new JoinConstraint());
          joinConstraint.setActive(true);
          joinConstraint.setEntityAccumulator(entityAccumulator);
          joinConstraint.setCode(constraint.getConstraintCode());
          joinConstraint.setJoinConstraintFields(
              constraint.getJoinConstraintFields()
                  .stream()
                  .map(joinConstraintFieldDTO -> {
                    JoinConstraintField joinConstraintField = new JoinConstraintField();
                    // Each join constraint field DTO is itself an EntityMetaFieldDTO, so it is
                    // used directly as the fieldMap key.
                    joinConstraintField.setEntityField(fieldMap.get(joinConstraintFieldDTO));
                    joinConstraintField.setJoinConstraint(joinConstraint);
                    return joinConstraintField;
                  }).collect(Collectors.toSet()));
          return joinConstraint;
        })
        .collect(Collectors.toSet());
  }

  /**
   * Builds the entity code plus field code key used for fieldMap and for matching stored
   * accumulated fields. Unlike convert(EntityField), it does not handle a null field.
   */
  private EntityMetaFieldDTO buildEntityMetaFieldDTO(EntityField field) {
    return EntityMetaFieldDTO.builder().entityCode(field.getMetaEntity().getEntityCode()).fieldCode(field.getFieldCode())
        .build();
  }

  /**
   * The key combines the where field and the constant value, so two constraints on the same field
   * with different constants stay distinct.
   */
  private EntityFilterConstraintDTO buildEntityFilterConstraintDTO(FilterConstraint filterConstraint) {
    return EntityFilterConstraintDTO.builder()
        .whereField(buildEntityMetaFieldDTO(filterConstraint.getWhereEntityField()))
        .constantValue(filterConstraint.getConstant()).build();
  }

  /**
   * Walks the accumulator tree depth-first and checks each mapped field's filters. Mapped fields
   * are added to queriedFields and filter where fields to constrainedFields; both sets are mutated
   * in place and shared across the whole recursion.
   */
  private void doBasicAccumulatorDTOValidations(AccumulatorDTO accumulatorDTO, Set<EntityMetaFieldDTO> queriedFields,
      Set<EntityMetaFieldDTO> constrainedFields) {
    accumulatorDTO
        .getAccumulatorMappedFieldDTOS()
        .forEach(mappedFieldDTO -> {
          validateMappedField(mappedFieldDTO);
          queriedFields.add(mappedFieldDTO.getMappedField());
          CommonUtils.getNonNull(mappedFieldDTO.getFilterConstraintDTO())
              .forEach(entityFilterConstraintDTO -> constrainedFields
                  .add(entityFilterConstraintDTO.getWhereField()));
        });
    CommonUtils
        .getNonNull(accumulatorDTO.getAccumulatorDTOS())
        .forEach(childAccumulator -> doBasicAccumulatorDTOValidations(childAccumulator, queriedFields,
            constrainedFields
        ));
  }

  /**
   * Collects three field sets, resolves their union in one service call and rejects the DTO on the
   * first failed rule. The resolved map is returned for the upsert helpers. constrainedFields
   * starts with every join constraint field and later also receives the filter where fields.
   */
  private Map<EntityMetaFieldDTO, EntityField> validateEntityAccumulatorDTO(EntityAccumulatorDTO accumulatorDTO) {
    Set<EntityMetaFieldDTO> queriedFields = new HashSet<>();
    Set<EntityMetaFieldDTO> accumulatorEntityFields = new HashSet<>();
    Set<EntityMetaFieldDTO> constrainedFields = accumulatorDTO
        .getJoinConstraintDTOs()
        .stream()
        .map(JoinConstraintDTO::getJoinConstraintFields).flatMap(Collection::stream).collect(Collectors.toSet());
    accumulatorDTO.getAccumulatedFieldDTOS().forEach(accumulatedFieldDTO -> {
      doBasicAccumulatorDTOValidations(
          accumulatedFieldDTO.getParentAccumulatorDTO(),
          queriedFields,
          constrainedFields
      );
      accumulatorEntityFields.add(accumulatedFieldDTO.getAccumulatedFieldId());
    });
    // Sets.union returns live views, which is enough here because the sets are no longer modified.
    Set<EntityMetaFieldDTO> fieldUnion = Sets.union(Sets.union(constrainedFields, queriedFields), accumulatorEntityFields);
    Map<EntityMetaFieldDTO, EntityField> fieldMap = entityMetaService.getByFieldDTO(fieldUnion)
        .stream()
        .collect(Collectors.toMap(this::buildEntityMetaFieldDTO, Function.identity()));
    // Fewer resolved fields than requested means at least one pair is unknown. For example, five
    // distinct pairs requested and four returned fails here.
    if (fieldMap.keySet().size() != fieldUnion.size()) {
      throw new ExpenseInvoicingException("Invalid Field Ids");
    }
    // Every referenced field, whether joined, queried, filtered or targeted, must be hierarchical.
    fieldMap.values().forEach(field -> {
      if (!field.getIsHierarchical()) {
        throw new ExpenseInvoicingException("Flat fields not supported " + field.getFieldCode());
      }
    });
    // All targets must share one meta entity, because accumulate picks the target entity from any
    // one accumulated field. Targets on entities 3 and 3 pass; targets on 3 and 7 give a set of
    // size 2 and fail.
    if (accumulatorEntityFields
        .stream()
        .map(fieldMap::get).map(EntityField::getMetaEntity).map(BaseEntity::getId).collect(Collectors.toSet()).size() > 1) {
      throw new ExpenseInvoicingException("Invalid Accumulator Field Ids");
    }
    // constrained and queried fields must cover the same set of entities
    if (Sets.symmetricDifference(constrainedFields.stream()
            .map(fieldMap::get).map(EntityField::getMetaEntity).map(BaseEntity::getId).collect(Collectors.toSet()),
        queriedFields.stream()
            .map(fieldMap::get).map(EntityField::getMetaEntity).map(BaseEntity::getId).collect(Collectors.toSet())
    ).size() > 0) {
      // Example: join fields cover entities {1, 2} while mapped fields cover only {1}. The
      // symmetric difference is {2}, so the DTO is rejected.
      throw new ExpenseInvoicingException("Invalid Constrained/Queried Field Ids");
    }
    // Type checks: the root accumulator type must support the target field's type, and then the
    // root's own mapped field types.
    accumulatorDTO
        .getAccumulatedFieldDTOS()
        .forEach(accumulatedFieldDTO -> {
          if (!accumulatedFieldDTO.getParentAccumulatorDTO().getAccumulatorType().getSupportedFields()
              .contains(fieldMap.get(accumulatedFieldDTO.getAccumulatedFieldId()).getFieldType())) {
            throw new ExpenseInvoicingException(
                String.format("Invalid field type %s for accumulator %s",
                    fieldMap.get(accumulatedFieldDTO.getAccumulatedFieldId()).getFieldType(),
                    accumulatedFieldDTO.getParentAccumulatorDTO().getAccumulatorType()
                ));
          }
          doAccumulatorDTOFieldTypeValidations(accumulatedFieldDTO.getParentAccumulatorDTO(), fieldMap);
        });
    return fieldMap;
  }

  /**
   * Checks only the given accumulator's own mapped fields against its type; it does not descend
   * into child accumulators.
   */
  private void doAccumulatorDTOFieldTypeValidations(AccumulatorDTO accumulatorDTO,
      Map<EntityMetaFieldDTO, EntityField> fieldMap) {
    accumulatorDTO.getAccumulatorMappedFieldDTOS().stream().map(AccumulatorMappedFieldDTO::getMappedField).map(fieldMap::get)
        .map(EntityField::getFieldType).forEach(fieldType -> {
      if (!accumulatorDTO.getAccumulatorType().getSupportedFields().contains(fieldType)) {
        throw new ExpenseInvoicingException(String.format("Invalid field type %s for accumulator %s",
            fieldType, accumulatorDTO.getAccumulatorType()));
      }
    });
  }

  /**
   * Each filter's where field must belong to the same entity as the mapped field it filters. A
   * mapped field with no filters passes, because allMatch on an empty stream is true.
   */
  private void validateMappedField(AccumulatorMappedFieldDTO mappedFieldDTO) {
    if (!CommonUtils
        .getNonNull(mappedFieldDTO.getFilterConstraintDTO())
        .stream()
        .map(EntityFilterConstraintDTO::getWhereField)
        .map(EntityMetaFieldDTO::getEntityCode).allMatch(mappedEntityCode ->
            mappedEntityCode.equals(mappedFieldDTO.getMappedField().getEntityCode())
        )) {
      throw new ExpenseInvoicingException("Invalid mapped field " + mappedFieldDTO);
    }
  }

  /**
   * Recomputes one window of one accumulator. An unknown accumulatorId does nothing. Source rows
   * are fetched page by page, folded into joinMap by join key, stamped with target metadata and
   * handed to EntityRowService in a single call.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void accumulate(Long accumulatorId, Duration duration, Integer durationId) {
    log.info("running accumulation {}, {}", accumulatorId, durationId);
    entityAccumulatorRepository.findById(accumulatorId).ifPresent(entityAccumulator -> {
      log.info("running accumulation {}", entityAccumulator.getAccumulatorCode());
      // AtomicInteger so the lambda below can record the duration column. Its value 0 is read as
      // "not found" at the final call, so a duration column at index 0 is passed as null.
      AtomicInteger durationColumnIndex = new AtomicInteger();
      // The source entities are the meta entities of every join constraint field, so only their
      // rows are counted and fetched.
      Set<Long> entityIds = entityAccumulator.getJoinConstraints()
          .stream()
          .flatMap(joinConstraint -> joinConstraint.getJoinConstraintFields().stream())
          .map(joinConstraint -> joinConstraint.getEntityField().getMetaEntity().getId())
          .collect(Collectors.toSet());
      // Validation guarantees all accumulated fields share one entity, so any one of them
      // identifies the target. An accumulator with no accumulated fields throws here.
      MetaEntity accumulatorMetaEntity = entityAccumulator.getAccumulatedFields()
          .stream()
          .findAny()
          .map(AccumulatedField::getAccumulatedFieldId)
          .map(EntityField::getMetaEntity)
          .orElseThrow(() -> new ExpenseInvoicingException("Something went wrong"));
      // The window runs from the start of durationId to the start of the next id, for example from
      // period 10 to period 11.
      Long from = DurationUtils.getDateTimeFromDurationId(duration, durationId).getMillis();
      Long to = DurationUtils.getDateTimeFromDurationId(duration, durationId + 1).getMillis();
      Long count = entityRowService.getCountByFilters(entityIds,
          from,
          to
      );
      log.info("found {} rows for accumulation {}", count, entityAccumulator.getAccumulatorCode());
      // countSet holds distinct values per "joinKey-fieldCode" for COUNT. joinMap holds the single
      // merged target row per join key.
      Map<String, Set<String>> countSet = new HashMap<>();
      Map<String, EntityRow> joinMap = new HashMap<>();
      // For each source entity, lists the column indexes of its join fields in order of constraint
      // code, so rows of different entities produce comparable keys. Example: constraint A joins
      // entity 1 column 3 with entity 2 column 5, and B joins 1 column 4 with 2 column 6. Entity 1
      // maps to [3, 4] and entity 2 to [5, 6].
      Map<Long, List<Integer>> entityColumnMap = entityAccumulator.getJoinConstraints()
          .stream()
          .sorted(Comparator.comparing(JoinConstraint::getCode))
          .map(JoinConstraint::getJoinConstraintFields)
          .flatMap(Collection::stream)
          .collect(Collectors
              .groupingBy(joinField -> joinField.getEntityField().getMetaEntity().getId(),
                  Collectors.mapping(joinField -> joinField.getEntityField().getColumnIndex(),
                      Collectors.toList())
              ));
      // Ceiling division. With 2501 rows and a page size of 1000 this gives 3 pages. With 0 rows
      // there are no pages, and an empty collection is still passed to the final call.
      Long numIterations = (count + MetaEntityConstants.ACCUMULATION_PAGE_SIZE - 1) / (MetaEntityConstants.ACCUMULATION_PAGE_SIZE);
      IntStream.range(0, numIterations.intValue()).forEach(page -> {
        log.info("collecting page {} of {} for accumulation {}", page + 1, numIterations, entityAccumulator.getAccumulatorCode());
        entityRowService
            .getByFilters(entityIds, from, to, page, MetaEntityConstants.ACCUMULATION_PAGE_SIZE)
            .forEach(entityRow -> {
              // Missing column values become empty strings joined by "-". Rows holding x and y in
              // their join columns get key "x-y" whichever entity they come from.
              String key = entityColumnMap.get(entityRow.getEntityId())
                  .stream()
                  .map(columnIndex -> entityRowService.getColumnValue(entityRow, columnIndex).orElse(""))
                  .collect(Collectors.joining("-"));
              // transmute runs before accumulateRow, so for COUNT the value is already in countSet
              // when the merge step reads the set's size.
              joinMap.put(key, accumulateRow(
                  entityAccumulator,
                  joinMap.get(key),
                  transmute(entityAccumulator, entityRow, countSet, key),
                  countSet,
                  key));
            });
      });
      // Stamps each merged row with the target entity and window. For example, entity code E, key
      // "a-b" and durationId 7 give a row code of E-a-b-<duration name>-7.
      joinMap.forEach((key, entityRow) -> {
        entityRow.setEntityId(accumulatorMetaEntity.getId());
        entityRow.setRowCode(accumulatorMetaEntity.getEntityCode() + "-" + key + "-" + duration.name() + "-" + durationId);
        entityRow.setDateColumn(DurationUtils.getDateTimeFromDurationId(duration, durationId).getMillis());
        // If the target entity has a field coded "duration", that column receives the duration
        // name and its index is remembered for the call below.
        accumulatorMetaEntity.getEntityFields()
            .stream()
            .filter(entityField -> entityField.getFieldCode().equals("duration"))
            .findAny()
            .map(EntityField::getColumnIndex).ifPresent(index -> {
          durationColumnIndex.set(index);
          entityRowService.setColumnValue(entityRow, index, duration.name());
        });
      });
      // Hands all merged rows to EntityRowService, together with the target entity id, the
      // duration column index (null when none was found) and the window.
      entityRowService.upsertRowsAndSoftDeleteOldRows(
          accumulatorMetaEntity.getId(),
          joinMap.values(),
          durationColumnIndex.get() != 0 ? durationColumnIndex.get() : null,
          duration,
          durationId
      );
    });
  }

  /**
   * Read straight from the repository without going through the cache.
   */
  @Override
  public List<EntityAccumulator> getActiveAccumulators() {
    return entityAccumulatorRepository.findByIsActiveIsTrue();
  }

  /**
   * Served from the static cache. A checked failure in the loader arrives as ExecutionException,
   * is logged and turns into an empty list that Guava does not cache. Unchecked loader failures
   * surface as Guava's UncheckedExecutionException, which this catch does not handle.
   */
  @Override
  @Transactional
  public List<EntityAccumulatorDTO> getActiveAccumulatorsByEntityCode(String entityCode) {
    try {
      return mappedEntityCodeVSAccumulatorDTOCache.get(entityCode, () -> fetchActiveAccumulatorsByEntityCode(entityCode));
    } catch (ExecutionException e) {
      log.info("Failed to entity {} fetch accumulators {}", entityCode, ExceptionUtils.getFullStackTrace(e));
      return Collections.emptyList();
    }
  }

  /**
   * Converts every active accumulator and keeps those whose tree maps a field of the entity. Join
   * constraint fields and filter where fields are not considered.
   */
  private List<EntityAccumulatorDTO> fetchActiveAccumulatorsByEntityCode(String entityCode) {
    return entityAccumulatorRepository.findByIsActiveIsTrue()
        .stream()
        .map(this::convert)
        .filter(entityAccumulatorDTO ->
            entityAccumulatorDTO.getAccumulatedFieldDTOS()
                .stream()
                .map(AccumulatedFieldDTO::getParentAccumulatorDTO)
                .anyMatch(accumulatorDTO -> containsEntity(accumulatorDTO, entityCode))
        ).collect(Collectors.toList());
  }

  /**
   * True if this node or any descendant has a mapped field on the given entity code; null lists
   * count as empty.
   */
  private boolean containsEntity(AccumulatorDTO accumulatorDTO, String entityCode) {
    return CommonUtils.getNonNull(accumulatorDTO.getAccumulatorMappedFieldDTOS())
        .stream()
        .anyMatch(mappedFieldDTO -> mappedFieldDTO.getMappedField().getEntityCode().equals(entityCode)) ||
        CommonUtils.getNonNull(accumulatorDTO.getAccumulatorDTOS())
            .stream()
            .anyMatch(childAccumulator -> containsEntity(childAccumulator, entityCode));
  }

  /**
   * Builds a fresh partial row for one source row. It holds only the target columns whose tree
   * maps a field of this row's entity and whose filters pass.
   */
  private EntityRow transmute(EntityAccumulator entityAccumulator,
      EntityRow entityRow,
      Map<String, Set<String>> countSet,
      String joinKey) {
    EntityRow transmutedRow = new EntityRow();
    entityAccumulator.getAccumulatedFields()
        .forEach(accumulatorField -> recursiveTransmute(
            accumulatorField.getParentAccumulator(),
            entityRow,
            countSet,
            joinKey,
            transmutedRow,
            accumulatorField.getAccumulatedFieldId()));
    return transmutedRow;
  }

  /**
   * Folds into the target column every mapped field that sits on this row's entity and passes its
   * filters, using this node's type with isTransmute true. It then recurses into the children with
   * the same target field, so each node's type decides how its values combine within one row.
   */
  private void recursiveTransmute(Accumulator accumulator,
      EntityRow entityRow, Map<String, Set<String>> countSet, String joinKey,
      EntityRow transmutedRow, EntityField accumulatedField) {
    accumulator.getMappedEntityFields()
        .forEach(accumulatorMappedField -> {
          if (accumulatorMappedField.getMappedEntityField().getMetaEntity().getId().equals(entityRow.getEntityId())) {
            if (checkWhereClause(accumulatorMappedField, entityRow)) {
              entityRowService.setColumnValue(
                  transmutedRow, accumulatedField.getColumnIndex(),
                  accumulateValue(
                      accumulatedField.getFieldCode(),
                      accumulator.getAccumulatorType(),
                      entityRowService.getColumnValue(
                          transmutedRow,
                          accumulatedField.getColumnIndex()
                      ),
                      entityRowService.getColumnValue(
                          entityRow,
                          accumulatorMappedField.getMappedEntityField().getColumnIndex()
                      ), countSet,
                      true, joinKey
                  )
              );
            }
          }
        });
    accumulator.getAccumulators()
        .forEach(childAccumulator -> recursiveTransmute(
            childAccumulator, entityRow, countSet, joinKey, transmutedRow, accumulatedField));
  }

  /**
   * Every filter must equal its constant exactly as a string. A missing column compares as null
   * and matches only a null constant, and no filters always matches.
   */
  private boolean checkWhereClause(AccumulatorMappedField accumulatorMappedField, EntityRow entityRow) {
    return CommonUtils.getNonNull(accumulatorMappedField.getFilterConstraints())
        .stream()
        .allMatch(filterConstraint -> StringUtils.equals(
            entityRowService.getColumnValue(
                entityRow,
                filterConstraint.getWhereEntityField().getColumnIndex()).orElse(null),
            filterConstraint.getConstant())
        );
  }

  /**
   * Combines two string values by type. isTransmute is true when one source row is folded and
   * false when partial rows are merged per key. Numeric types parse with BigDecimal, so a
   * non-numeric value throws NumberFormatException.
   */
  private String accumulateValue(String fieldKey, AccumulatorType accumulatorType, Optional<String> accumulatedValue,
      Optional<String> currentValue, Map<String, Set<String>> countSet,
      boolean isTransmute, String joinKey) {
    switch (accumulatorType) {
      // Missing values count as zero, so "2.5" and "1" give "3.5".
      case SUM:
        return accumulatedValue
            .map(BigDecimal::new)
            .orElse(BigDecimal.ZERO)
            .add(currentValue
                .map(BigDecimal::new)
                .orElse(BigDecimal.ZERO))
            .toString();
      // Transmuting subtracts and merging adds. A source value of 5 becomes -5 in its partial row,
      // and merging -5 with -3 gives -8.
      case NEGATED_SUM:
        BigDecimal negatedTotal = accumulatedValue
            .map(BigDecimal::new)
            .orElse(BigDecimal.ZERO);
        BigDecimal negatedCurrent = currentValue
            .map(BigDecimal::new)
            .orElse(BigDecimal.ZERO);
        return (isTransmute ? negatedTotal.subtract(negatedCurrent) : negatedTotal.add(negatedCurrent))
            .toString();
      // Keeps the first value already present and takes the current value only when none is
      // accumulated yet.
      case ANY:
        return accumulatedValue.orElse(currentValue.orElse(null));
      // A missing side counts as Long.MAX_VALUE. If both are missing, the result is the string
      // "9223372036854775807".
      case MIN:
        return accumulatedValue
            .map(BigDecimal::new)
            .orElse(BigDecimal.valueOf(Long.MAX_VALUE))
            .min(currentValue
                .map(BigDecimal::new)
                .orElse(BigDecimal.valueOf(Long.MAX_VALUE)))
            .toString();
      // A missing side counts as Long.MIN_VALUE, so two missing values yield
      // "-9223372036854775808".
      case MAX:
        return accumulatedValue
            .map(BigDecimal::new)
            .orElse(BigDecimal.valueOf(Long.MIN_VALUE))
            .max(currentValue
                .map(BigDecimal::new)
                .orElse(BigDecimal.valueOf(Long.MIN_VALUE)))
            .toString();
      case COUNT:
        // distinct values are tracked per join key and field
        String key = joinKey + "-" + fieldKey;
        // Transmuting returns the raw value for the partial row, and merging returns the distinct
        // count. With key "a-b", field "users" and values u1, u2, u1, the set becomes {u1, u2} and
        // the result is "2".
        countSet.computeIfAbsent(key, k -> new HashSet<>());
        currentValue.ifPresent(value -> countSet.get(key).add(value));
        return isTransmute ? currentValue.orElse(null) : String.valueOf(countSet.get(key).size());
    }
    // Reached only for a type not listed above, which writes null into the column.
    return null;
  }

  /**
   * The first row for a join key is merged into a new empty row, so every value passes through
   * accumulateValue with isTransmute false.
   */
  private EntityRow accumulateRow(EntityAccumulator entityAccumulator, EntityRow accumulatedRow, EntityRow transmutedRow,
      Map<String, Set<String>> countSet, String joinKey) {
    return Optional
        .ofNullable(accumulatedRow)
        .map(row -> doAccumulateRow(entityAccumulator, accumulatedRow, transmutedRow, countSet, joinKey))
        .orElseGet(() -> doAccumulateRow(entityAccumulator, new EntityRow(), transmutedRow, countSet, joinKey));
  }

  /**
   * For each accumulated field, merges the partial row's target column into the running row using
   * the root accumulator's type only. Child types act only during transmute.
   */
  private EntityRow doAccumulateRow(EntityAccumulator entityAccumulator, EntityRow accumulatedRow, EntityRow transmutedRow,
      Map<String, Set<String>> countSet, String joinKey) {
    entityAccumulator.getAccumulatedFields().forEach(accumulatedField -> entityRowService.setColumnValue(
        accumulatedRow,
        accumulatedField.getAccumulatedFieldId().getColumnIndex(),
        accumulateValue(accumulatedField.getAccumulatedFieldId().getFieldCode(), accumulatedField.getParentAccumulator().getAccumulatorType(),
            entityRowService.getColumnValue(accumulatedRow, accumulatedField.getAccumulatedFieldId().getColumnIndex()),
            entityRowService.getColumnValue(transmutedRow, accumulatedField.getAccumulatedFieldId().getColumnIndex()),
            countSet, false, joinKey
        )));
    return accumulatedRow;
  }

  /**
   * Rebuilds the DTO shape that upsertEntityAccumulator accepts, plus the stored id.
   * fetchActiveAccumulatorsByEntityCode filters and caches this shape.
   */
  private EntityAccumulatorDTO convert(EntityAccumulator entityAccumulator) {
    EntityAccumulatorDTO accumulatorDTO = new EntityAccumulatorDTO();
    accumulatorDTO.setId(entityAccumulator.getId());
    accumulatorDTO.setCode(entityAccumulator.getAccumulatorCode());
    accumulatorDTO.setCron(entityAccumulator.getCron());
    accumulatorDTO.setDuration(entityAccumulator.getDuration());
    accumulatorDTO.setFixedDelay(entityAccumulator.getFixedDelay());
    accumulatorDTO.setAccumulatedFieldDTOS(
        CommonUtils
            .getNonNull(entityAccumulator.getAccumulatedFields())
            .stream()
            .map(this::convert)
            .collect(Collectors.toList()));
    accumulatorDTO.setJoinConstraintDTOs(
        CommonUtils
            .getNonNull(entityAccumulator.getJoinConstraints())
            .stream()
            .map(this::convert)
            .collect(Collectors.toList())
    );
    return accumulatorDTO;
  }

  /**
   * Recursive mirror of upsertAccumulator; null mapped-field or child collections become empty
   * lists.
   */
  private AccumulatorDTO convert(Accumulator accumulator) {
    return AccumulatorDTO.builder()
        .accumulatorType(accumulator.getAccumulatorType())
        .accumulatorMappedFieldDTOS(
            CommonUtils
                .getNonNull(accumulator.getMappedEntityFields())
                .stream()
                .map(this::convert)
                .collect(Collectors.toList()))
        .accumulatorDTOS(
            CommonUtils
                .getNonNull(accumulator.getAccumulators())
                .stream()
                .map(this::convert)
                .collect(Collectors.toList()))
        .build();
  }

  /**
   * Join constraint fields are streamed without a null guard, unlike the other collections
   * converted here.
   */
  private JoinConstraintDTO convert(JoinConstraint joinConstraint) {
    return JoinConstraintDTO.builder()
        .constraintCode(joinConstraint.getCode())
        .joinConstraintFields(
            joinConstraint.getJoinConstraintFields()
                .stream()
                .map(JoinConstraintField::getEntityField)
                .map(this::convert)
                .collect(Collectors.toList())
        )
        .build();
  }

  /**
   * Converts the root accumulator tree and the target field of one accumulated field.
   */
  private AccumulatedFieldDTO convert(AccumulatedField accumulatedField) {
    return AccumulatedFieldDTO.builder()
        .parentAccumulatorDTO(convert(accumulatedField.getParentAccumulator()))
        .accumulatedFieldId(convert(accumulatedField.getAccumulatedFieldId()))
        .build();
  }

  /**
   * Filter constraints are converted with the same where-field plus constant form used for
   * matching during upsert.
   */
  private AccumulatorMappedFieldDTO convert(AccumulatorMappedField mappedField) {
    return AccumulatorMappedFieldDTO.builder()
        .mappedField(convert(mappedField.getMappedEntityField()))
        .filterConstraintDTO(CommonUtils
            .getNonNull(mappedField.getFilterConstraints())
            .stream()
            .map(this::buildEntityFilterConstraintDTO)
            .collect(Collectors.toList()))
        .build();
  }

  /**
   * Null-safe variant of buildEntityMetaFieldDTO, used on the read path.
   */
  private EntityMetaFieldDTO convert(EntityField entityField) {
    if (entityField == null) {
      return null;
    }
    return EntityMetaFieldDTO.builder()
        .entityCode(entityField.getMetaEntity().getEntityCode())
        .fieldCode(entityField.getFieldCode())
        .build();
  }


}
