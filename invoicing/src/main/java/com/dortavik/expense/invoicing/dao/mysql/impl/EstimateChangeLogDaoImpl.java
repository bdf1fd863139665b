/*
 * Filters estimate change logs for counts and paged summaries, and fetches change components by
 * estimate or note along with unapproved provision totals. The filter queries are assembled in two
 * matched steps: addConditions appends a clause for each supplied filter, and setParameters binds
 * the named parameters that those clauses introduced. Every public method unwraps the injected
 * EntityManager into a Hibernate Session and runs HQL. Any exception is logged in full, and the
 * method then returns 0 or an empty list instead of throwing.
 */
package com.dortavik.expense.invoicing.dao.mysql.impl;

import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.invoicing.dao.mysql.EstimateChangeLogDao;
import com.dortavik.expense.invoicing.dto.notes.EstimateChangeLogDTO;
import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeComponent;
import com.dortavik.expense.invoicing.enums.ChangeLogStatus;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class EstimateChangeLogDaoImpl implements EstimateChangeLogDao {

    private static final Logger log = LoggerFactory.getLogger(EstimateChangeLogDaoImpl.class);

    /**
     * Injected by the container; each method calls getDelegate on it to reach the Hibernate
     * Session, whose Query API provides setParameterList and result transformers.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Counts active change logs with a non-zero difference that match the optional filters. It
     * uses the same addConditions/setParameters pair as getChangeLogs, so the total agrees with
     * the rows those filters would page through, apart from getChangeLogs joining the estimate by
     * id rather than by number.
     */
    @Override
    public Long countSuggestedNotes(
        ExpenseType expenseType,
        List<String> vendorCodes,
        List<String> estimateNumbers,
        NoteType noteType,
        BigDecimal minDifference, BigDecimal maxDifference,
        Long lastUpdatedFrom,
        Long lastUpdatedTo) {
        Session s = (Session) entityManager.getDelegate();
        try {
            // The string ends at WHERE because addConditions always appends at least its fixed
            // active/non-zero clause, so the statement is complete even when every filter is null
            // or empty.
            String queryString = "SELECT count(ECL.id) FROM EstimateChangeLog ECL LEFT JOIN "
                + "Estimate ES ON ECL.estimateNumber = ES.estimateNumber WHERE ";
            queryString = addConditions(queryString, expenseType, vendorCodes, estimateNumbers,
                noteType, minDifference, maxDifference, lastUpdatedFrom,
                lastUpdatedTo);
            Query query = s.createQuery(queryString);
            // noteType is not passed because addConditions writes its sign test as a literal
            // comparison with no named parameter.
            setParameters(query, expenseType, vendorCodes, estimateNumbers, minDifference,
                maxDifference, lastUpdatedFrom, lastUpdatedTo);
            return (Long) query.uniqueResult();
        } catch (Exception e) {
            // On failure the caller receives 0, which looks the same as "no matches".
            log.error("Error counting suggested notes: " + ExceptionUtils.getFullStackTrace(e));
            return 0L;
        }
    }

    /**
     * Returns one DTO per estimate with its identity fields, the number of distinct component
     * codes across its change components and the difference amount. pageNumber is 1-based, and a
     * zero page number or zero page size returns every row.
     */
    @Override
    public List<EstimateChangeLogDTO> getChangeLogs(
        ExpenseType expenseType,
        List<String> vendorCodes,
        List<String> estimateNumbers,
        NoteType noteType,
        BigDecimal minDifference,
        BigDecimal maxDifference,
        Long lastUpdatedFrom,
        Long lastUpdatedTo,
        int pageNumber,
        int pageSize) {
        Session s = (Session) entityManager.getDelegate();
        try {
            // The aliases must match property names on EstimateChangeLogDTO, because aliasToBean
            // sets each column through the property of the same name.
            String queryString = "SELECT ES.id as estimateId, ES.estimateNumber as estimateNumber,"
                + " ES.expenseType as expenseType, ES.vendorCode as vendorCode, ES.vendorName as "
                + "vendorName, count(distinct ECC.componentCode ) as numberOfAtoms, "
                + "ECL.differenceAmount as differenceAmount FROM EstimateChangeLog ECL LEFT JOIN"
                + " Estimate ES ON ECL.estimateId = ES.id LEFT JOIN EstimateChangeComponent ECC"
                + " on ECC.estimateChangeLogId = ECL.id WHERE ";
            queryString = addConditions(queryString, expenseType, vendorCodes, estimateNumbers,
                noteType, minDifference, maxDifference, lastUpdatedFrom,
                lastUpdatedTo);
            // No separator is needed here, because the fixed clause from addConditions ends with a
            // space.
            queryString = queryString + "group by ES.id";
            Query query = s.createQuery(queryString);
            setParameters(query, expenseType, vendorCodes, estimateNumbers, minDifference,
                maxDifference, lastUpdatedFrom, lastUpdatedTo);
            query.setResultTransformer(Transformers.aliasToBean(EstimateChangeLogDTO.class));
            // For example, pageNumber 3 and pageSize 20 skip 20 * (3 - 1) = 40 rows and return at
            // most 20.
            if (pageNumber != 0 && pageSize != 0) {
                query.setFirstResult(pageSize * (pageNumber - 1));
                query.setMaxResults(pageSize);
            }
            return query.list();
        } catch (Exception e) {
            log.error("Error getting suggested notes: " + ExceptionUtils.getFullStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * Returns the active components in CREATED status that belong to active change logs of the
     * given estimate number. All filters sit in the ON clause of an inner join, so they act
     * exactly like WHERE conditions.
     */
    @Override
    public List<EstimateChangeComponent> getChangeComponents(String estimateNumber) {
        Session s = (Session) entityManager.getDelegate();
        try {
            String queryString = "SELECT COMPONENT FROM EstimateChangeLog ECL INNER JOIN EstimateChangeComponent COMPONENT"
                    + " ON ECL.id = COMPONENT.estimateChangeLogId"
                    + " AND COMPONENT.status = :status"
                    + " AND ECL.estimateNumber = :estimateNumber and ECL.isActive = 1 and COMPONENT.isActive = 1";
            Query query = s.createQuery(queryString);
            query.setParameter("status", ChangeLogStatus.CREATED);
            query.setParameter("estimateNumber", estimateNumber);
            return (List<EstimateChangeComponent>) query.list();
        } catch (Exception e) {
            log.error("Error getting suggested notes: " + ExceptionUtils.getFullStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * Returns every active change component already tied to the given note number, whatever its
     * status.
     */
    @Override
    public List<EstimateChangeComponent> getNoteChangeComponents(String noteNumber) {
        Session s = (Session) entityManager.getDelegate();
        try {
            String queryString = "SELECT COMPONENT FROM EstimateChangeComponent COMPONENT where "
                    + " COMPONENT.noteNumber = :noteNumber and COMPONENT.isActive = 1";
            Query query = s.createQuery(queryString);
            query.setParameter("noteNumber", noteNumber);
            return (List<EstimateChangeComponent>) query.list();
        } catch (Exception e) {
            log.error("Error getting suggested notes: " + ExceptionUtils.getFullStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * Sums the active component amounts per provision code for one expense type, counting only
     * components created strictly before endTime. Components whose linked note is APPROVED are
     * left out.
     */
    @Override
    public List<ProvisionSummaryDTO> getProvisionAmount(ExpenseType expenseType, Long endTime) {
        Session s = (Session) entityManager.getDelegate();
        try {
            // The constructor expression builds ProvisionSummaryDTO directly from the provision
            // code and the summed amount. The "n is null" branch keeps components that have no
            // note at all, because the left join gives them a null note.
            String queryString = "SELECT new " + ProvisionSummaryDTO.class.getName()
                + "(ec.provisionCode, SUM(ec.amount)) FROM EstimateChangeComponent ec left join Note "
                + "n on ec.noteNumber = n.noteNumber where  ec.isActive = 1 and"
                + " (n.status <> 'APPROVED' or n is null) and ec.expenseType = :expenseType "
                + "and ec.createdTimestamp < :endDate group by ec.provisionCode";
            Query query = s.createQuery(queryString);
            query.setParameter("expenseType", expenseType);
            query.setParameter("endDate", endTime);
            return (List<ProvisionSummaryDTO>) query.getResultList();
        } catch (Exception e) {
            log.error("Error getting suggested notes: " + ExceptionUtils.getFullStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * Appends each supplied filter followed by "AND ", and closes the chain with a fixed clause.
     * For example, with only expenseType set and noteType DEBIT the result is "... WHERE
     * ES.expenseType = :expenseType AND ECL.differenceAmount < 0 AND ECL.differenceAmount <> 0 AND
     * ES.isActive = 1 and ECL.isActive = 1 ". Null values and empty lists add nothing.
     */
    private static String addConditions(
        String query,
        ExpenseType expenseType,
        List<String> vendorCodes,
        List<String> estimateNumbers,
        NoteType noteType,
        BigDecimal minDifference,
        BigDecimal maxDifference,
        Long lastUpdatedFrom,
        Long lastUpdatedTo) {
        StringBuilder queryBuilder = new StringBuilder(query);
        if (expenseType != null) {
            queryBuilder.append("ES.expenseType = :expenseType AND ");
        }
        if (CollectionUtils.isNotEmpty(vendorCodes)) {
            queryBuilder.append("ES.vendorCode IN :vendorCodes AND ");
        }
        if (CollectionUtils.isNotEmpty(estimateNumbers)) {
            queryBuilder.append("ECL.estimateNumber IN :estimateNumbers AND ");
        }
        // DEBIT keeps negative differences and CREDIT keeps positive ones. Any other value,
        // including null, adds no sign condition.
        if (NoteType.DEBIT.equals(noteType)) {
            queryBuilder.append("ECL.differenceAmount < 0 AND ");
        } else if (NoteType.CREDIT.equals(noteType)) {
            queryBuilder.append("ECL.differenceAmount > 0 AND ");
        }
        if (minDifference != null) {
            queryBuilder.append("ECL.differenceAmount >= :minDifference AND ");
        }
        if (maxDifference != null) {
            queryBuilder.append("ECL.differenceAmount <= :maxDifference AND ");
        }
        if (lastUpdatedFrom != null) {
            queryBuilder.append("ECL.updatedTimestamp >= :lastUpdatedFrom AND ");
        }
        if (lastUpdatedTo != null) {
            queryBuilder.append("ECL.updatedTimestamp <= :lastUpdatedTo AND ");
        }
        // This clause is always present and ends the chain of trailing ANDs. Its own trailing
        // space lets callers append GROUP BY directly.
        queryBuilder.append("ECL.differenceAmount <> 0 AND ES.isActive = 1 and ECL.isActive = 1 ");
        return queryBuilder.toString();
    }

    /**
     * Binds a parameter under exactly the same test that made addConditions emit it. The two
     * methods must change together, because Hibernate fails on a named parameter that is left
     * unbound and also on binding a name absent from the query.
     */
    private static void setParameters(
        Query query,
        ExpenseType expenseType,
        List<String> vendorCodes,
        List<String> estimateNumbers,
        BigDecimal minDifference,
        BigDecimal maxDifference,
        Long lastUpdatedFrom,
        Long lastUpdatedTo) {
        if (expenseType != null) {
            query.setParameter("expenseType", expenseType);
        }
        if (CollectionUtils.isNotEmpty(vendorCodes)) {
            query.setParameterList("vendorCodes", vendorCodes);
        }
        if (CollectionUtils.isNotEmpty(estimateNumbers)) {
            query.setParameterList("estimateNumbers", estimateNumbers);
        }
        if (minDifference != null) {
            query.setParameter("minDifference", minDifference);
        }
        if (maxDifference != null) {
            query.setParameter("maxDifference", maxDifference);
        }
        if (lastUpdatedFrom != null) {
            query.setParameter("lastUpdatedFrom", lastUpdatedFrom);
        }
        if (lastUpdatedTo != null) {
            query.setParameter("lastUpdatedTo", lastUpdatedTo);
        }
    }
}
