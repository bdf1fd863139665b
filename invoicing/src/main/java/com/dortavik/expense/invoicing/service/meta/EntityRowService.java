/*
 * Contract for entity rows. It covers storing rows against an entity definition and reading them
 * by code or by filters with paging. It also covers reading and writing numbered columns of a
 * stored row, replacing a trip's rows while soft-deleting older ones, reporting row status, and
 * migrating rows between flat and hierarchical layouts.
 */
package com.dortavik.expense.invoicing.service.meta;

import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.invoicing.dto.meta.EntityMetaDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowStatusDTO;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityRow;
import com.dortavik.finance.response.PaginatedResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface EntityRowService {

  void upsertEntityRow(EntityMetaDTO entityMetaDTO, EntityRowDTO row);

  void upsertEntityRow(EntityRowDTO row);

  Optional<EntityRowDTO> getEntityRow(String entityCode, String entityRowCode);

  Optional<String> getColumnValue(EntityRow entityRow, Integer columnIndex);

  void setColumnValue(EntityRow entityRow, Integer columnIndex, String value);

  /**
   * The overloads differ by whether a start and end date bound the query. The entity-id form
   * returns stored rows, and getCountByFilters takes the same filters without paging to give the
   * total.
   */
  PaginatedResponse<EntityRowDTO> getByFilters(String entityCode, Map<String, List<String>> filters, Long startDate, Long endDate, Integer offset, Integer size);

  List<EntityRow> getByFilters(Set<Long> entityId, Long startDate, Long endDate, Integer offset, Integer size);

  Long getCountByFilters(Set<Long> entityId, Long startDate, Long endDate);

  PaginatedResponse<EntityRowDTO> getByFilters(String entityCode, Map<String, List<String>> filters, Integer offset, Integer size);

  void upsertRowsAndSoftDeleteOldRows(Long tripId, Collection<EntityRow> entityRows, Integer durationId, Duration duration, Integer columnIndex);

    List<EntityRowStatusDTO> getRowStatus(String entityCode, List<String> rowCodes);

  void migrateToFlat(String source, String target);

  void migrateToHierarchical(String source, String target, Integer columnIndex);
}
