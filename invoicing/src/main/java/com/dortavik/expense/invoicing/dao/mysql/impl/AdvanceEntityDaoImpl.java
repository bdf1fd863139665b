/*
 * Runs HQL queries over AdvanceEntity through the Hibernate Session behind the injected
 * EntityManager. Each public method writes a SELECT head, then setParameter appends the shared
 * WHERE clause and setFilters binds the named parameters. The two helpers test identical
 * conditions, so a placeholder is bound exactly when it was written. Count and page failures are
 * logged and become 0 or an empty list, while getSummary rethrows as ExpenseInvoicingException.
 */
package com.dortavik.expense.invoicing.dao.mysql.impl;

import com.dortavik.expense.invoicing.dao.mysql.AdvanceEntityDao;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.entity.mysql.payment.AdvanceEntity;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class AdvanceEntityDaoImpl implements AdvanceEntityDao {

    private static final Logger log = LoggerFactory.getLogger(AdvanceEntityDaoImpl.class);

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The COUNT head yields a single Long, which getEntityCount reads with uniqueResult.
     */
    private String generateCountQuery(List<String> vendorCodes, List<EstimateStatus> statuses, Long fromDate, Long toDate) {
        StringBuilder query = new StringBuilder();

        query.append(" SELECT COUNT(AE) FROM AdvanceEntity AE ");

        setParameter(vendorCodes, statuses, fromDate, toDate, query);

        return query.toString();

    }

    private String generateQuery(List<String> vendorCodes, List<EstimateStatus> statuses, Long fromDate, Long toDate) {
        StringBuilder query = new StringBuilder();

        query.append(" SELECT AE FROM AdvanceEntity AE ");

        setParameter(vendorCodes, statuses, fromDate, toDate, query);

        return query.toString();
    }

    /**
     * Despite its name, this only appends HQL text. It always adds isActive=1, adds the
     * knockoffDate range only when both bounds are non-null, and adds IN clauses only for
     * non-empty lists. A single null bound drops the date filter entirely.
     */
    private void setParameter(List<String> vendorCodes, List<EstimateStatus> statuses,
                              Long fromDate, Long toDate, StringBuilder query) {

        query.append(" WHERE AE.isActive=1  ");

        if (fromDate != null && toDate != null) {
            // between is inclusive at both ends, so rows dated exactly on from or to are kept.
            query.append(" AND AE.knockoffDate between :from and :to ");
        }

        if (CollectionUtils.isNotEmpty(vendorCodes)) {
            query.append(" AND AE.vendorCode IN :vendorCodes");
        }

        if (CollectionUtils.isNotEmpty(statuses)) {
            query.append(" AND AE.status IN :statuses ");
        }

    }

    @Override
    public Long getEntityCount(List<String> vendorCodes, List<EstimateStatus> statuses,
                               Long fromDate, Long toDate) {
        // getDelegate exposes the Hibernate Session so the Hibernate Query API, including
        // uniqueResult, can be used.
        Session session = (Session) entityManager.getDelegate();
        try {
            String sql = generateCountQuery(vendorCodes, statuses, fromDate, toDate);
            Query query = session.createQuery(sql);

            setFilters(query, vendorCodes, statuses, fromDate, toDate);

            // Any failure, including a parameter mismatch, is logged and answered with 0 rather
            // than thrown.
            return (Long) query.uniqueResult();

        } catch (Exception exception) {
            log.error("Error in fetching filter error: {}", ExceptionUtils.getFullStackTrace(exception));
            return 0L;
        }
    }

    @Override
    public List<AdvanceEntity> getEntity(List<String> vendorCodes, List<EstimateStatus> statuses,
                                      Long fromDate, Long toDate, int page, int size) {
        Session session = (Session) entityManager.getDelegate();
        try {
            String sql = generateQuery(vendorCodes, statuses, fromDate, toDate);
            Query query = session.createQuery(sql);

            setFilters(query, vendorCodes, statuses, fromDate, toDate);

            // page is 1-based. Page 1 with size 20 reads rows 0 to 19, and page 3 starts at row
            // 40.
            query.setMaxResults(size);
            query.setFirstResult((page - 1) * size);

            return query.getResultList();
        } catch (Exception exception) {
            log.error("Error while fetching filter error: {}", ExceptionUtils.getFullStackTrace(exception));
        }
        // Reached only when the try block failed, so errors become an empty list.
        return new ArrayList<>();
    }

    /**
     * Returns one row per status present, followed by a TOTAL row. For example, three entities in
     * status A and two in status B give (A,3), (B,2), (TOTAL,5).
     */
    @Override
    @Transactional
    public List<EstimateSummaryDTO> getSummary(List<String> vendorCodes, List<EstimateStatus> statuses,
                                               Long fromDate, Long toDate) {
        Session session = (Session) entityManager.getDelegate();

        try {
            StringBuilder sql = new StringBuilder();
            // The constructor expression needs EstimateSummaryDTO to have a constructor taking the
            // status and a count.
            sql.append(" SELECT new com.dortavik.expense.invoicing.dto.EstimateSummaryDTO " +
                    "(  AE.status, count(*)  )");
            sql.append(" FROM AdvanceEntity AE ");
            setParameter(vendorCodes, statuses, fromDate, toDate, sql);

            sql.append(" GROUP BY AE.status  ");

            // A separate ungrouped query gives the overall count; using the same WHERE clause
            // keeps it consistent with the grouped rows.
            StringBuilder totalSql = new StringBuilder();
            totalSql.append(" SELECT new com.dortavik.expense.invoicing.dto.EstimateSummaryDTO " +
                    "(  'TOTAL', count(*)  )");
            totalSql.append(" FROM AdvanceEntity AE ");
            setParameter(vendorCodes, statuses, fromDate, toDate, totalSql);

            log.debug("generated filter data query: {}", totalSql);
            Query query = session.createQuery(sql.toString());
            Query totalQuery = session.createQuery(totalSql.toString());

            setFilters(totalQuery, vendorCodes, statuses, fromDate, toDate);
            setFilters(query, vendorCodes, statuses, fromDate, toDate);

            List<EstimateSummaryDTO> dtoList = query.getResultList();
            List<EstimateSummaryDTO> totalDto = totalQuery.getResultList();

            // Appending keeps the TOTAL row after all per-status rows.
            dtoList.addAll(totalDto);

            return dtoList;
        } catch (Exception exception) {
            log.error("error while fetching data error: {}", ExceptionUtils.getFullStackTrace(exception));
            // Unlike the count and page methods, failures here reach the caller.
            throw new ExpenseInvoicingException("error while fetching data for filter api.");
        }
    }

    /**
     * Binds exactly the placeholders setParameter wrote, under the same conditions. Changing one
     * helper without the other leaves a parameter unbound or unknown, and the query fails.
     */
    private void setFilters(Query query, List<String> vendorCodes, List<EstimateStatus> statuses,
                            Long fromDate, Long toDate) {
        if (fromDate != null && toDate != null) {
            query.setParameter("from", fromDate);
            query.setParameter("to", toDate);
        }
        if (CollectionUtils.isNotEmpty(vendorCodes)) {
            query.setParameter("vendorCodes", vendorCodes);
        }
        if (CollectionUtils.isNotEmpty(statuses)) {
            query.setParameter("statuses", statuses);
        }
    }

}
