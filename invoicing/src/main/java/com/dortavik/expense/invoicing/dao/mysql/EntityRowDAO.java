/*
 * Contract for counting and paging EntityRow records that match entity ids, per-attribute value
 * lists and an optional date range.
 */
package com.dortavik.expense.invoicing.dao.mysql;

import com.dortavik.expense.invoicing.entity.mysql.meta.EntityRow;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface EntityRowDAO {
    Long getCountByFilter(Collection<Long> entityId, Map<String, List<String>> filterMap, boolean dateFiltered, Long from, Long to);

    /**
     * In the implementation page is zero-based, and a null page or size returns every row.
     */
    List<EntityRow> getRowsByFilter(Collection<Long> entityId, Map<String, List<String>> filterMap, boolean dateFiltered, Long from,
                                    Long to, Integer page, Integer size);
}
