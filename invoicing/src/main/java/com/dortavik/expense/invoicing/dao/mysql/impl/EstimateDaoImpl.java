/*
 * Queries estimates for filtered counts, pages and per-status summaries, and fetches their
 * components, sub-components and the estimates linked to notes or to overlapping billing periods.
 * getCount, getEstimates and getSummary build JPA Criteria queries from the shared getPredicates.
 * The remaining methods unwrap the injected EntityManager into a Hibernate Session and run HQL,
 * sometimes mapping aliased columns onto DTOs. Every query keeps only active estimates, so a row
 * marked inactive never reaches a caller. getComponentCount and both getSubComponents overloads
 * catch exceptions and return an empty list. The other methods let exceptions propagate.
 */
package com.dortavik.expense.invoicing.dao.mysql.impl;

import com.dortavik.expense.invoicing.dao.mysql.EstimateDao;
import com.dortavik.expense.invoicing.dto.EstimateComponentCountDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentSummaryDTO;
import com.dortavik.expense.invoicing.dto.EstimateSubComponentDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.Estimate_;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class EstimateDaoImpl implements EstimateDao{

    private static final Logger log = LoggerFactory.getLogger(EstimateDaoImpl.class);

    /**
     * Injected by the container. Criteria methods use it directly, and the HQL methods call
     * getDelegate on it to get the Hibernate Session.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Counts the active estimates that match the optional filters. It builds the same predicates
     * as getEstimates, so the total agrees with the paged rows for the same arguments.
     */
    @Override
    @Transactional
    public Long getCount(List<ExpenseType> expenseTypes,
        List<String> vendorCodes,
        List<String> estimateNumbers,
        List<String> actualNumbers,
        List<EstimateStatus> estimateStatuses,
        BigDecimal minAmount, BigDecimal maxAmount,
        Long createdFrom, Long createdTo,
        Long dueDateFrom, Long dueDateTo) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);

        Root<Estimate> estimateRoot = cq.from(Estimate.class);
        List<Predicate> predicates = getPredicates(cb, estimateRoot, expenseTypes, vendorCodes,
            estimateNumbers, actualNumbers, estimateStatuses, minAmount, maxAmount,
            createdFrom, createdTo,
            dueDateFrom, dueDateTo);

        cq.select(cb.count(estimateRoot)).where(predicates.toArray(new Predicate[0]));
        return entityManager.createQuery(cq).getSingleResult();
    }

    /**
     * Returns the matching active estimates, one page at a time. pageNumber is 1-based: pageNumber
     * 2 with pageSize 50 skips 50 rows and returns at most 50. Paging applies only when both
     * values are non-null; otherwise the full result is returned, in no specified order.
     */
    @Override
    @Transactional
    public List<Estimate> getEstimates(List<ExpenseType> expenseTypes,
        List<String> vendorCodes,
        List<String> estimateNumbers,
        List<String> actualNumbers,
        List<EstimateStatus> estimateStatuses,
        BigDecimal minAmount, BigDecimal maxAmount,
        Long createdFrom, Long createdTo,
        Long dueDateFrom, Long dueDateTo, Integer pageNumber,
        Integer pageSize) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Estimate> cq = cb.createQuery(Estimate.class);

        Root<Estimate> estimateRoot = cq.from(Estimate.class);
        List<Predicate> predicates = getPredicates(cb, estimateRoot, expenseTypes, vendorCodes,
            estimateNumbers, actualNumbers, estimateStatuses, minAmount, maxAmount,
            createdFrom, createdTo,
            dueDateFrom, dueDateTo);

        cq.select(estimateRoot).where(predicates.toArray(new Predicate[0]));
        TypedQuery<Estimate> typedQuery = entityManager.createQuery(cq);

        if (pageSize != null && pageNumber != null) {
            typedQuery.setFirstResult(pageSize * (pageNumber - 1));
            typedQuery.setMaxResults(pageSize);
        }
        return typedQuery.getResultList();
    }

    /**
     * Finds the active estimate of the given expense type that holds an active, non-REJECTED
     * component with this code. It returns null when nothing matches.
     */
    @Override
    @Transactional
    public EstimateComponentSummaryDTO getEstimateByComponentCode(String componentCode,
        ExpenseType expenseType) {
        Session s = (Session) entityManager.getDelegate();
        String sql = "SELECT new com.dortavik.expense.invoicing.dto.EstimateComponentSummaryDTO(ES"
            + ".estimateNumber, ES.estimateDate, ES.status) "
            + "FROM Estimate ES , EstimateComponent EC WHERE EC.isActive = 1 AND ES.id = EC"
            + ".estimateId AND ES.isActive = 1 AND "
            + "EC.status<>'REJECTED' AND EC.componentCode=:componentCode and ES" +
            ".expenseType=:expenseType";
        Query<EstimateComponentSummaryDTO> query = s.createQuery(sql,
            EstimateComponentSummaryDTO.class);
        query.setParameter("componentCode", componentCode);
        query.setParameter("expenseType", expenseType);
        // The first getResultList call only tests whether any row exists, and getSingleResult then
        // runs the query again. getSingleResult throws if more than one row matches.
        if (!CollectionUtils.isEmpty(query.getResultList())) {
            return query.getSingleResult();
        }
        return null;

    }

    /**
     * Groups the filtered active estimates by status and gives each status's estimate count and
     * total amount. Status filtering is switched off by passing null, since status is the grouping
     * key.
     */
    @Override
    @Transactional
    public List<EstimateSummaryDTO> getSummary(List<ExpenseType> expenseTypes,
        List<String> vendorCodes,
        List<String> estimateNumbers,
        List<String> actualNumbers,
        BigDecimal minAmount, BigDecimal maxAmount,
        Long createdFrom, Long createdTo,
        Long dueDateFrom, Long dueDateTo) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<EstimateSummaryDTO> cq = cb.createQuery(EstimateSummaryDTO.class);

        Root<Estimate> estimateRoot = cq.from(Estimate.class);
        List<Predicate> predicates = getPredicates(cb, estimateRoot, expenseTypes, vendorCodes,
            estimateNumbers, actualNumbers, null,
            minAmount, maxAmount,
            createdFrom, createdTo, dueDateFrom, dueDateTo);

        // With a class result type, multiselect fills EstimateSummaryDTO through a constructor
        // taking these items in this order: status, count and sum of totalAmount.
        cq.multiselect(new Selection[]{estimateRoot.get(Estimate_.status), cb.count(estimateRoot),
            cb.sum(estimateRoot.get(Estimate_.totalAmount))})
            .where(predicates.toArray(new Predicate[0]))
            .groupBy(new Expression[]{estimateRoot.get(Estimate_.status)});

        TypedQuery<EstimateSummaryDTO> typedQuery = entityManager.createQuery(cq);
        return typedQuery.getResultList();
    }

    @Override
    @Transactional
    public List<EstimateComponentCountDTO> getComponentCount(List<Long> estimateIds) {
        Session s = (Session) entityManager.getDelegate();
        try {
            // The component isActive test sits in the LEFT JOIN's ON clause, so an estimate with
            // no active components still appears. count(EC.id) ignores the null-joined row, which
            // gives that estimate a count of 0.
            String sql = "SELECT ES.id AS estimateId, count(EC.id) AS count"
                    + " FROM Estimate ES LEFT JOIN EstimateComponent EC ON ES.id = EC.estimateId"
                    + " AND EC.isActive = 1 WHERE ES.id IN :estimateIds AND ES.isActive = 1"
                    + " GROUP BY ES.id";
            Query query = s.createQuery(sql);
            query.setParameterList("estimateIds", estimateIds);
            query.setResultTransformer(Transformers.aliasToBean(EstimateComponentCountDTO.class));
            return (List<EstimateComponentCountDTO>) query.list();
        } catch (Exception e) {
            log.error("Exception occurred while fetching component count. Error - {}", e);
            return new ArrayList<>(0);
        }
    }

    /**
     * Returns one row per active sub-component of each requested active estimate. Estimates or
     * components without active children still yield a row with null sub-component fields, because
     * of the left joins.
     */
    @Override
    @Transactional
    public List<EstimateSubComponentDTO> getSubComponents(List<Long> estimateIds) {
        Session s = (Session) entityManager.getDelegate();
        try {
            String queryString = "SELECT ES.id as estimateId, ES.estimateNumber as estimateNumber,"
                + " EC.componentCode as componentCode, EC.id as estimateComponentId, "
                + "ESC.type as type, ESC.isFixedCharge as isFixedCharge, ESC.baseAmount as "
                + "baseAmount, ESC.igst as igst, ESC.cgst as cgst, ESC.sgst as sgst, ESC.ugst as "
                + "ugst, ESC.outstandingAmount as outstandingAmount, ESC.totalAmount as totalAmount "
                + "from Estimate ES LEFT JOIN EstimateComponent EC On ES.id = "
                + "EC.estimateId AND EC.isActive = 1 LEFT JOIN EstimateSubComponent ESC "
                + "ON ESC.estimateComponentId = "
                + "EC.id AND ESC.isActive = 1"
                + "WHERE ES.id in :ids " + "AND ES.isActive = 1 ";
            Query query = s.createQuery(queryString);
            // setParameterList expands the id list into the IN clause.
            query.setParameterList("ids", estimateIds);
            query.setResultTransformer(Transformers.aliasToBean(EstimateSubComponentDTO.class));
            return (List<EstimateSubComponentDTO>) query.list();
        } catch (Exception e) {
            log.error(
                "Error fetching estimate subComponent DTOs: " + ExceptionUtils.getFullStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * Single-estimate form of the list overload above. Both overloads share the same select list
     * and joins and differ only in the id condition.
     */
    @Override
    @Transactional
    public List<EstimateSubComponentDTO> getSubComponents(Long estimateId) {
        Session s = (Session) entityManager.getDelegate();
        try {
            String queryString = "SELECT ES.id as estimateId, ES.estimateNumber as estimateNumber,"
                + " EC.componentCode as componentCode, EC.id as estimateComponentId, "
                + "ESC.type as type, ESC.isFixedCharge as isFixedCharge, ESC.baseAmount as "
                + "baseAmount, ESC.igst as igst, ESC.cgst as cgst, ESC.sgst as sgst, ESC.ugst as "
                + "ugst, ESC.outstandingAmount as outstandingAmount, ESC.totalAmount as totalAmount "
                + "from Estimate ES LEFT JOIN EstimateComponent EC On ES.id = "
                + "EC.estimateId AND EC.isActive = 1 LEFT JOIN EstimateSubComponent ESC "
                + "ON ESC.estimateComponentId = "
                + "EC.id AND ESC.isActive = 1"
                + "WHERE ES.id = :id " + "AND ES.isActive = 1 ";
            Query query = s.createQuery(queryString);
            query.setParameter("id", estimateId);
            query.setResultTransformer(Transformers.aliasToBean(EstimateSubComponentDTO.class));
            return (List<EstimateSubComponentDTO>) query.list();
        } catch (Exception e) {
            log.error(
                "Error fetching estimate subComponent DTOs: " + ExceptionUtils.getFullStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * Resolves the active estimate referenced by an active note through the shared estimate
     * number.
     */
    @Override
    public Estimate findByNoteNumber(String noteNumber) {
        Session s = (Session) entityManager.getDelegate();
        String queryString = "SELECT estimate "
            + "from Note note LEFT JOIN Estimate estimate"
            + " on note.estimateNumber=estimate.estimateNumber "
            + " Where note.noteNumber = :noteNumber"
            + " and note.isActive=1 and estimate.isActive=1";

        Query query = s.createQuery(queryString);
        query.setParameter("noteNumber", noteNumber);

        // getSingleResult throws when no row or more than one row matches. There is no catch here,
        // so the exception reaches the caller.
        Estimate estimate = (Estimate) query.getSingleResult();
        return estimate;
    }

    /**
     * Finds the active estimates for one expense type and vendor whose billing period overlaps
     * [billedFrom, billedTo], whose status is in the unrejected set and which have a manual detail
     * location in one of ouCodes.
     */
    @Override
    public List<Estimate> findByOverlappingBillingPeriod(
        Long billedFrom, Long billedTo, ExpenseType expenseType,
        String vendorCode, List<String> ouCodes) {
        Session s = (Session) entityManager.getDelegate();
        String queryString = "SELECT estimate "
            + "from ManualEstimateDetail estimateDetail "
            + " LEFT JOIN Estimate estimate on estimateDetail.estimateNumber=estimate"
            + ".estimateNumber "
            + " LEFT JOIN ManualEstimateDetailLocation location on location.manualEstimateDetail="
            + "estimateDetail "
            + " WHERE "
            + " estimate.expenseType = :expenseType"
            + " and  estimate.vendorCode = :vendorCode"
            + " and  estimate.billedFrom <=:billedTo"
            + " and  estimate.billedTo >= :billedFrom"
            + " and  estimate.billedTo >= :billedFrom"
            + " and  estimate.status in :status"
            + " and  location.ouCode in :ouCodes"
            + " and  estimate.isActive=1";

        Query<Estimate> query = s.createQuery(queryString, Estimate.class);

        query.setParameter("expenseType", expenseType);
        query.setParameter("vendorCode", vendorCode);
        query.setParameter("billedFrom", billedFrom);
        query.setParameter("billedTo", billedTo);
        query.setParameter("ouCodes", ouCodes);
        // The allowed statuses come from CommonUtils.estimateUnrejectedStatus, so changing that
        // set changes which estimates can count as overlapping.
        query.setParameter("status", CommonUtils.estimateUnrejectedStatus());

        return query.getResultList();
    }

    /**
     * Builds an AND-ed predicate for each supplied filter. Null bounds and null or empty lists are
     * skipped rather than matching nothing. All range bounds are inclusive, and a closing
     * active-only predicate is always added, so the returned list is never empty.
     */
    private List<Predicate> getPredicates(CriteriaBuilder cb, Root<Estimate> estimateRoot,
        List<ExpenseType> expenseTypes, List<String> vendorCodes,
        List<String> estimateNumbers, List<String> actualNumbers,
        List<EstimateStatus> statuses, BigDecimal minAmount, BigDecimal maxAmount,
        Long createdFrom, Long createdTo,
        Long dueDateFrom, Long dueDateTo) {
        // The initial capacity of 0 only sizes the backing array; the list grows as predicates are
        // added.
        List<Predicate> predicates = new ArrayList<>(0);

        if (CollectionUtils.isNotEmpty(expenseTypes)) {
            predicates.add(estimateRoot.get(Estimate_.expenseType).in(expenseTypes));
        }
        if (CollectionUtils.isNotEmpty(vendorCodes)) {
            predicates.add(estimateRoot.get(Estimate_.vendorCode).in(vendorCodes));
        }
        if (CollectionUtils.isNotEmpty(estimateNumbers)) {
            predicates.add(estimateRoot.get(Estimate_.estimateNumber).in(estimateNumbers));
        }
        if (CollectionUtils.isNotEmpty(actualNumbers)) {
            predicates.add(estimateRoot.get(Estimate_.actualNumber).in(actualNumbers));
        }
        if (CollectionUtils.isNotEmpty(statuses)) {
            predicates.add(estimateRoot.get(Estimate_.status).in(statuses));
        }
        if (minAmount != null) {
            predicates.add(cb.greaterThanOrEqualTo(estimateRoot.get(Estimate_.totalAmount),
                minAmount));
        }
        if (maxAmount != null) {
            predicates.add(cb.lessThanOrEqualTo(estimateRoot.get(Estimate_.totalAmount), maxAmount));
        }
        if (createdFrom != null) {
            predicates.add(cb.greaterThanOrEqualTo(estimateRoot.get(Estimate_.estimateDate),
                createdFrom));
        }
        if (createdTo != null) {
            predicates
                .add(cb.lessThanOrEqualTo(estimateRoot.get(Estimate_.estimateDate), createdTo));
        }
        if (dueDateFrom != null) {
            predicates.add(cb.greaterThanOrEqualTo(estimateRoot.get(Estimate_.dueDate), dueDateFrom));
        }
        if (dueDateTo != null) {
            predicates.add(cb.lessThanOrEqualTo(estimateRoot.get(Estimate_.dueDate), dueDateTo));
        }
        // This predicate is added unconditionally, so a call with every filter null still keeps
        // only active estimates.
        predicates.add(cb.equal(estimateRoot.get(Estimate_.isActive), true));

        return predicates;
    }
}
