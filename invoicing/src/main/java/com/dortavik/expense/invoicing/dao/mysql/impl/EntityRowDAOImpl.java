/*
 * Builds and runs HQL over EntityRow for a set of entity ids, optional per-attribute IN filters
 * taken from a map, and an optional date range. generateQuery writes the text and setFilters binds
 * the parameters; both walk the same map with the same non-empty test, so the placeholders line
 * up. The count path returns early when there are no ids. The row path orders by id and pages with
 * a zero-based page number.
 */
package com.dortavik.expense.invoicing.dao.mysql.impl;

import com.dortavik.expense.invoicing.dao.mysql.EntityRowDAO;
import com.dortavik.expense.invoicing.entity.mysql.meta.EntityRow;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class EntityRowDAOImpl implements EntityRowDAO {

    private static final Logger log = LoggerFactory.getLogger(EntityRowDAOImpl.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Long getCountByFilter(final Collection<Long> entityId, final Map<String, List<String>> filterMap, final boolean dateFiltered,
            final Long from, final Long to) {
        // Null or empty ids give 0 without running a query; getRowsByFilter has no such guard.
        if (CollectionUtils.isEmpty(entityId)) {
            return 0L;
        }
        final Session session = (Session) this.entityManager.getDelegate();
        String countQueryString = this.generateQuery(filterMap, dateFiltered, true);
        Query<Long> countQuery = session.createQuery(countQueryString, Long.class);
        this.setFilters(countQuery, entityId, filterMap, dateFiltered, from, to);
        return countQuery.getSingleResult();
    }

    private void setFilters(final Query query, final Collection<Long> entityId, final Map<String, List<String>> filterMap,
            final boolean dateFiltered, final Long from, final Long to) {

        query.setParameter("entityId", entityId);
        // The raw map key is used as the parameter name. attributeName either returns that same
        // name or throws, so it matches the placeholder generateQuery wrote.
        filterMap.forEach((column, list) -> {
            if (CollectionUtils.isNotEmpty(list)) {
                query.setParameter(column, list);
            }
        });
        // The date bounds are bound only when dateFiltered, matching the between clause; the
        // values are passed as given.
        if (dateFiltered) {
            query.setParameter("from", from);
            query.setParameter("to", to);
        }
    }

    private String generateQuery(final Map<String, List<String>> filterMap, final boolean dateFiltered, final boolean isCount) {
        StringBuilder query = new StringBuilder();
        query.append(isCount ? "select count(*) from " : "select entityRow from ");
        query.append(" EntityRow entityRow ");
        query.append(" where entityRow.entityId in :entityId ");
        filterMap.forEach((column, list) -> {
            if (CollectionUtils.isNotEmpty(list)) {
                // Each map key is checked against the EntityRow metamodel before it is spliced
                // into the HQL, so a key that names no attribute throws instead of reaching the
                // query text.
                String attribute = this.attributeName(column);
                query.append(String.format(" and entityRow.%s in :%s ", attribute, attribute));
            }
        });
        if (dateFiltered) {
            query.append(String.format(" and entityRow.dateColumn between :%s and :%s ", "from", "to"));
        }
        if (!isCount) {
            // Ordering by id gives paging a stable row order; the count query omits it.
            query.append(" order by entityRow.id asc");
        }
        return query.toString();
    }

    /**
     * Returns the attribute's name, which equals column when it is found. JPA getAttribute throws
     * IllegalArgumentException for an unknown name.
     */
    private String attributeName(final String column) {
        if (column == null) {
            throw new IllegalArgumentException("Filter column must not be null");
        }
        return this.entityManager.getMetamodel().entity(EntityRow.class).getAttribute(column).getName();
    }

    @Override
    public List<EntityRow> getRowsByFilter(final Collection<Long> entityId, final Map<String, List<String>> filterMap,
            final boolean dateFiltered, final Long from, final Long to, final Integer page, final Integer size) {
        Session session = (Session) this.entityManager.getDelegate();
        String queryString = this.generateQuery(filterMap, dateFiltered, false);

        Query<EntityRow> query = session.createQuery(queryString, EntityRow.class);
        this.setFilters(query, entityId, filterMap, dateFiltered, from, to);
        // page is zero-based: page 2 with size 10 starts at row 20. If either value is null, every
        // matching row is returned.
        if (page != null && size != null) {
            query.setFirstResult(page * size);
            query.setMaxResults(size);
        }
        return query.getResultList();
    }

}
