/*
 * Reads Note records for the invoicing module and never writes them. Count, page and per-status
 * summary queries are JPA Criteria queries that share one filter builder, getPredicates, so they
 * all apply the same filter rules. The other methods run HQL through the Hibernate Session taken
 * from the injected EntityManager. They fetch component counts and sub-component rows as DTOs, or
 * look up notes joined to Estimate by vendor address. Every query is limited to active notes, and
 * the HQL methods log any exception and return an empty list or null instead of throwing.
 */
package com.dortavik.expense.invoicing.dao.impl;

import com.dortavik.expense.invoicing.dao.NoteDao;
import com.dortavik.expense.invoicing.dto.EstimateComponentCountDTO;
import com.dortavik.expense.invoicing.dto.EstimateSubComponentDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note_;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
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
public class NoteDaoImpl implements NoteDao {

  private static final Logger log = LoggerFactory.getLogger(NoteDaoImpl.class);
  /**
   * Injected by the container; the HQL methods unwrap the Hibernate Session from it with
   * getDelegate.
   */
  @PersistenceContext
  private EntityManager entityManager;

  /**
   * The parameter order differs from getNotes: here actualNumbers comes before estimateStatuses,
   * so callers switching between the two must check argument positions.
   */
  @Override
  @Transactional
  public Long getCount(List<ExpenseType> expenseTypes,
      List<String> vendorCodes,
      List<String> estimateNumbers, List<String> actualNumbers, List<EstimateStatus> estimateStatuses,
      BigDecimal minAmount,
      BigDecimal maxAmount, Long createdFrom, Long createdTo, Long dueDateFrom, Long dueDateTo,
      NoteType noteType) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);

    Root<Note> noteRoot = cq.from(Note.class);

    List<Predicate> predicates =
        getPredicates(cb, noteRoot, expenseTypes, vendorCodes, estimateNumbers, estimateStatuses,
            actualNumbers,
            minAmount, maxAmount, createdFrom, createdTo,
            dueDateFrom, dueDateTo, noteType);

    // With every filter null or empty, only the isActive predicate remains, so this counts all
    // active notes.
    cq.select(cb.count(noteRoot))
        .where(predicates.toArray(new Predicate[]{}));

    return entityManager.createQuery(cq).getSingleResult();
  }

  /**
   * Applies the same filters as getCount, so a count and a page taken with equal arguments
   * describe the same row set.
   */
  @Override
  @Transactional
  public List<Note> getNotes(List<ExpenseType> expenseTypes,
      List<String> vendorCodes,
      List<String> estimateNumbers, List<EstimateStatus> estimateStatuses,
      List<String> actualNumbers, BigDecimal minAmount,
      BigDecimal maxAmount, Long createdFrom, Long createdTo, Long dueDateFrom, Long dueDateTo,
      NoteType noteType, Integer pageNumber, Integer pageSize) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Note> cq = cb.createQuery(Note.class);

    Root<Note> noteRoot = cq.from(Note.class);

    List<Predicate> predicates =
        getPredicates(cb, noteRoot, expenseTypes, vendorCodes, estimateNumbers, estimateStatuses,
            actualNumbers,
            minAmount, maxAmount, createdFrom, createdTo, dueDateFrom, dueDateTo, noteType);

    cq.select(noteRoot)
        .where(predicates.toArray(new Predicate[]{}));

    TypedQuery typedQuery = entityManager.createQuery(cq);

    // Paging is applied only when both values are given; otherwise every matching row is returned.
    if (pageSize != null && pageNumber != null) {
      // pageNumber is 1-based: pageNumber 3 with pageSize 20 skips 40 rows and returns at most 20.
      // No ORDER BY is set, so rows are split into pages in whatever order the database returns
      // them.
      typedQuery.setFirstResult(pageSize * (pageNumber - 1));
      typedQuery.setMaxResults(pageSize);
    }

    return typedQuery.getResultList();

  }

  /**
   * The status filter is passed as null because the result is grouped by status, so every status
   * appears in the breakdown.
   */
  @Override
  @Transactional
  public List<EstimateSummaryDTO> getSummary(List<ExpenseType> expenseTypes,
      List<String> vendorCodes,
      List<String> estimateNumbers, List<String> actualNumbers, BigDecimal minAmount,
      BigDecimal maxAmount, Long createdFrom, Long createdTo, Long dueDateFrom, Long dueDateTo,
      NoteType noteType) {

    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<EstimateSummaryDTO> cq = cb.createQuery(EstimateSummaryDTO.class);

    Root<Note> noteRoot = cq.from(Note.class);

    List<Predicate> predicates =
        getPredicates(cb, noteRoot, expenseTypes, vendorCodes, estimateNumbers, null, actualNumbers,
            minAmount, maxAmount,
            createdFrom, createdTo, dueDateFrom, dueDateTo, noteType);

    // Each row is built by calling the EstimateSummaryDTO constructor with status, count and
    // summed totalAmount in that order. A status with no matching notes produces no row.
    cq.multiselect(
        noteRoot.get(Note_.status),
        cb.count(noteRoot),
        cb.sum(noteRoot.get(Note_.totalAmount)))
        .where(predicates.toArray(new Predicate[]{}))
        .groupBy(noteRoot.get(Note_.status));

    TypedQuery typedQuery = entityManager.createQuery(cq);

    return typedQuery.getResultList();

  }

  @Override
  @Transactional
  public List<EstimateComponentCountDTO> getComponentCount(List<Long> noteIds) {
    Session s = (Session) entityManager.getDelegate();
    try {
      // Putting the component isActive test in the ON clause keeps notes with no active
      // components: for ids [5, 7] where note 7 has none, the rows are (5, n) and (7, 0). Ids that
      // are missing or inactive produce no row.
      String sql =
          "SELECT N.id AS estimateId, count(NC.id) AS count FROM Note N LEFT JOIN NoteComponent NC "
              + "ON N.id = NC.noteId AND NC.isActive = 1 WHERE N.id IN :noteIds AND N.isActive = 1 GROUP BY N.id";
      Query query = s.createQuery(sql);
      query.setParameterList("noteIds", noteIds);
      // aliasToBean fills the DTO through properties named after the aliases, so estimateId and
      // count must match its setters.
      query.setResultTransformer(Transformers.aliasToBean(EstimateComponentCountDTO.class));
      return query.list();
    } catch (Exception e) {
      // Any failure becomes an empty list, which callers cannot tell apart from finding no notes.
      log.error("Exception occurred while fetching component count. Error - {}", e);
      return new ArrayList<>(0);
    }
  }

  @Override
  @Transactional
  public List<EstimateSubComponentDTO> getSubComponents(List<Long> estimateIds) {
    Session s = (Session) entityManager.getDelegate();
    try {
      // Returns one row per active sub-component. A note with no active component still yields one
      // row whose component and sub-component fields are null. outstandingAmount is filled from
      // baseAmount, and totalAmount here comes from the component, not the sub-component.
      String queryString = "SELECT N.id as estimateId, N.noteNumber as estimateNumber, "
          + "NC.componentCode as componentCode, NC.id as estimateComponentId, "
          + "NSC.type as type, NSC.isFixedCharge as isFixedCharge, NSC.baseAmount as baseAmount, "
          + "NSC.igst as igst, NSC.cgst as cgst, NSC.sgst as sgst, NSC.ugst as ugst, "
          + "NSC.baseAmount as outstandingAmount, NC.totalAmount as totalAmount from Note N "
          + "LEFT JOIN NoteComponent NC On N.id = NC.noteId AND NC.isActive = 1 "
          + "LEFT JOIN NoteSubComponent NSC ON NSC.noteComponentId = NC.id AND NSC.isActive = 1 "
          + "WHERE N.id in :ids AND N.isActive = 1 ";
      Query query = s.createQuery(queryString);
      query.setParameterList("ids", estimateIds);
      query.setResultTransformer(Transformers.aliasToBean(EstimateSubComponentDTO.class));
      return query.list();
    } catch (Exception e) {
      log.error("Error fetching estimate subComponent DTOs: " + ExceptionUtils.getFullStackTrace(e));
    }
    return new ArrayList<>();
  }

  @Override
  @Transactional
  public List<EstimateSubComponentDTO> getSubComponents(Long estimateId) {
    Session s = (Session) entityManager.getDelegate();
    try {
      // Same row shape as the list variant, except that totalAmount is read from the sub-component
      // rather than the component.
      String queryString = "SELECT N.id as estimateId, N.noteNumber as estimateNumber, "
          + "NC.componentCode as componentCode, NC.id as estimateComponentId, "
          + "NSC.type as type, NSC.isFixedCharge as isFixedCharge, NSC.baseAmount as baseAmount, "
          + "NSC.igst as igst, NSC.cgst as cgst, NSC.sgst as sgst, NSC.ugst as ugst, "
          + "NSC.baseAmount as outstandingAmount, NSC.totalAmount as totalAmount from Note N "
          + "LEFT JOIN NoteComponent NC On N.id = NC.noteId AND NC.isActive = 1 "
          + "LEFT JOIN NoteSubComponent NSC ON NSC.noteComponentId = NC.id AND NSC.isActive = 1 "
          + "WHERE N.id = :id AND N.isActive = 1 ";
      Query query = s.createQuery(queryString);
      query.setParameter("id", estimateId);
      query.setResultTransformer(Transformers.aliasToBean(EstimateSubComponentDTO.class));
      return query.list();
    } catch (Exception e) {
      log.error("Error fetching estimate subComponent DTOs: " + ExceptionUtils.getFullStackTrace(e));
    }
    return new ArrayList<>();
  }

  @Override
  public Note getByActualNumberAndVendorAndStatusIn(
      String actualNumber,
      String vendorCode,
      String vendorAddressCode,
      List<EstimateStatus> statuses) {
    Session s = (Session) entityManager.getDelegate();
    try {
      // Because ES.vendorAddressCode is tested in WHERE, notes without a joined Estimate that has
      // that address code are excluded despite the LEFT JOIN.
      String queryString = "SELECT N from Note N LEFT JOIN Estimate ES On N.estimateNumber = ES.estimateNumber "
          + "WHERE N.isActive = 1 AND N.actualNumber = :actualNumber and N.vendorCode = :vendorCode "
          + "and ES.vendorAddressCode = :vendorAddressCode and N.status in :status";
      Query<Note> query = s.createQuery(queryString, Note.class);
      query.setParameter("actualNumber", actualNumber);
      query.setParameter("vendorCode", vendorCode);
      query.setParameter("vendorAddressCode", vendorAddressCode);
      query.setParameter("status", statuses);
      // getSingleResult throws when zero rows or more than one row match. That exception is
      // caught, so null means no match, several matches or a query error.
      return query.getSingleResult();
    } catch (Exception e) {
      log.error("Error fetching note {}: {}", actualNumber, ExceptionUtils.getFullStackTrace(e));
    }
    return null;
  }

  @Override
  public List<Note> getByNoteNumberAndStatusAndVendor(
      Set<String> noteNumbers, List<EstimateStatus> status, String vendorAddressCode) {
    // A null or empty set returns at once without querying the database.
    if (CollectionUtils.isEmpty(noteNumbers))
      return Collections.emptyList();
    Session s = (Session) entityManager.getDelegate();
    try {
      String queryString = "SELECT N from Note N LEFT JOIN Estimate ES On N.estimateNumber = ES.estimateNumber "
          + "WHERE N.isActive = 1 AND N.noteNumber in :noteNumber "
          + "and ES.vendorAddressCode = :vendorAddressCode and N.status in :status";
      Query<Note> query = s.createQuery(queryString, Note.class);
      query.setParameter("noteNumber", noteNumbers);
      query.setParameter("vendorAddressCode", vendorAddressCode);
      query.setParameter("status", status);
      return query.getResultList();
    } catch (Exception e) {
      log.error("Error fetching notes {}: {}", noteNumbers, ExceptionUtils.getFullStackTrace(e));
    }
    // Failures return null here, whereas an empty input returns an empty list.
    return null;
  }

  /**
   * Adds a predicate for each filter that is non-null, or non-empty for lists, and callers join
   * them with AND through where. For example, vendorCodes ["V1"] with minAmount 100 gives
   * vendorCode IN ('V1') AND totalAmount >= 100 AND isActive = true.
   */
  private List<Predicate> getPredicates(CriteriaBuilder cb, Root<Note> noteRoot,
      List<ExpenseType> expenseTypes, List<String> vendorCodes,
      List<String> estimateNumbers, List<EstimateStatus> estimateStatuses,
      List<String> actualNumbers, BigDecimal minAmount, BigDecimal maxAmount, Long createdFrom,
      Long createdTo, Long dueDateFrom, Long dueDateTo, NoteType noteType) {
    List<Predicate> predicates = new ArrayList<>(0);

    if (CollectionUtils.isNotEmpty(expenseTypes)) {
      predicates.add(noteRoot.get(Note_.expenseType).in(expenseTypes));
    }

    if (noteType != null) {
      // Wrapping the single type in a list makes this IN behave as an equality test.
      predicates.add(noteRoot.get(Note_.noteType).in(Collections.singletonList(noteType)));
    }

    if (CollectionUtils.isNotEmpty(vendorCodes)) {
      predicates.add(noteRoot.get(Note_.vendorCode).in(vendorCodes));
    }

    if (CollectionUtils.isNotEmpty(estimateNumbers)) {
      // Estimate numbers are matched against the note's noteNumber field.
      predicates.add(noteRoot.get(Note_.noteNumber).in(estimateNumbers));
    }

    if (CollectionUtils.isNotEmpty(actualNumbers)) {
      predicates.add(noteRoot.get(Note_.actualNumber).in(actualNumbers));
    }

    if (CollectionUtils.isNotEmpty(estimateStatuses)) {
      predicates.add(noteRoot.get(Note_.status).in(estimateStatuses));
    }

    // The amount bounds are inclusive, and a minAmount above maxAmount matches nothing.
    if (minAmount != null) {
      predicates.add(cb.greaterThanOrEqualTo(noteRoot.get(Note_.totalAmount), minAmount));
    }

    if (maxAmount != null) {
      predicates.add(cb.lessThanOrEqualTo(noteRoot.get(Note_.totalAmount), maxAmount));
    }

    // The created range filters on noteDate and the due range on dueDate, each compared as Long
    // values with inclusive ends.
    if (createdFrom != null) {
      predicates.add(cb.greaterThanOrEqualTo(noteRoot.get(Note_.noteDate), createdFrom));
    }

    if (createdTo != null) {
      predicates.add(cb.lessThanOrEqualTo(noteRoot.get(Note_.noteDate), createdTo));
    }

    if (dueDateFrom != null) {
      predicates.add(cb.greaterThanOrEqualTo(noteRoot.get(Note_.dueDate), dueDateFrom));
    }

    if (dueDateTo != null) {
      predicates.add(cb.lessThanOrEqualTo(noteRoot.get(Note_.dueDate), dueDateTo));
    }

    // Added unconditionally, so inactive notes never appear in count, page or summary results.
    predicates.add(cb.equal(noteRoot.get(Note_.isActive), true));

    return predicates;
  }

}
