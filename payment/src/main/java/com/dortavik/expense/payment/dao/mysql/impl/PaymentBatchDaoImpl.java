/*
 * Answers batch queries on MySQL. Batch lists, counts and summaries are Criteria queries on
 * PaymentBatch, inner-joined to its detail and restricted by one shared predicate builder. Entity
 * rows of a batch come from JPQL that joins SCHEDULED payable entity components to their payable
 * entity. The list methods take 1-based pages, and each has a matching count method that uses the
 * same restrictions, for paging totals.
 */
package com.dortavik.expense.payment.dao.mysql.impl;

import com.dortavik.expense.payment.dao.mysql.PaymentBatchDao;
import com.dortavik.expense.payment.dto.BatchEntityDetailDTO;
import com.dortavik.expense.payment.dto.BatchFilterRequestDTO;
import com.dortavik.expense.payment.dto.BatchSummaryDTO;
import com.dortavik.expense.payment.entity.mysql.PayableEntityComponent;
import com.dortavik.expense.payment.entity.mysql.PayableEntityComponent_;
import com.dortavik.expense.payment.entity.mysql.PayableEntity_;
import com.dortavik.expense.payment.entity.mysql.PaymentBatch;
import com.dortavik.expense.payment.entity.mysql.PaymentBatchDetail;
import com.dortavik.expense.payment.entity.mysql.PaymentBatchDetail_;
import com.dortavik.expense.payment.entity.mysql.PaymentBatch_;
import com.dortavik.expense.payment.entity.mysql.base.BaseEntity_;
import com.dortavik.expense.payment.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class PaymentBatchDaoImpl implements PaymentBatchDao {

  /**
   * This text is shared by the count and list JPQL, so both always see the same rows. It starts
   * and ends with a space so a SELECT can go before it and an ORDER BY after it.
   */
  private static final String ENTITY_QUERY = " FROM PayableEntityComponent PEC JOIN PEC.payableEntity PE"
      + " WHERE PEC.batch.identifier = :batchIdentifier AND PEC.payableEntityComponentType = 'SCHEDULED' ";

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Long getPaymentBatchCount(BatchFilterRequestDTO filter) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> query = cb.createQuery(Long.class);
    Root<PaymentBatch> root = query.from(PaymentBatch.class);
    // The three-argument predicates call adds its own inner join to the detail, so batches without
    // a detail row are never counted.
    query.select(cb.count(root)).where(predicates(cb, query, root, filter));
    return entityManager.createQuery(query).getSingleResult();
  }

  @Override
  public List<PaymentBatch> getPaymentBatchList(BatchFilterRequestDTO filter, int page, int size) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<PaymentBatch> query = cb.createQuery(PaymentBatch.class);
    Root<PaymentBatch> root = query.from(PaymentBatch.class);
    // Newest ids come first, so results are in reverse creation order.
    query.select(root).where(predicates(cb, query, root, filter)).orderBy(cb.desc(root.get(BaseEntity_.id)));
    // For example, page 1 with size 20 starts at row 0, and page 3 starts at row 40. A page of 0
    // gives a negative offset, which JPA rejects with IllegalArgumentException.
    return entityManager.createQuery(query).setFirstResult((page - 1) * size).setMaxResults(size)
        .getResultList();
  }

  @Override
  public Long getPaymentBatchEntityCount(String batchIdentifier) {
    return entityManager.createQuery("SELECT COUNT(PEC)" + ENTITY_QUERY, Long.class)
        .setParameter("batchIdentifier", batchIdentifier).getSingleResult();
  }

  @Override
  public List<BatchEntityDetailDTO> getPaymentBatchEntityList(String batchIdentifier, int page, int size) {
    // The JPQL constructor expression needs the fully qualified class name, and arguments matched
    // to the DTO constructor by position. Ordering by dueDate and then id keeps the order stable
    // across pages when due dates tie.
    return entityManager.createQuery("SELECT new com.dortavik.expense.payment.dto.BatchEntityDetailDTO("
        + " PE.entityIdentifier, PE.expenseType, PE.dueDate, PE.entityType, PE.referenceNumber,"
        + " PE.dueStatus, PE.totalAmount, PEC.amount)" + ENTITY_QUERY + " ORDER BY PE.dueDate, PE.id",
        BatchEntityDetailDTO.class)
        .setParameter("batchIdentifier", batchIdentifier)
        .setFirstResult((page - 1) * size).setMaxResults(size).getResultList();
  }

  @Override
  public List<BatchSummaryDTO> getPaymentBatchSummary(BatchFilterRequestDTO filter) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<BatchSummaryDTO> query = cb.createQuery(BatchSummaryDTO.class);
    Root<PaymentBatch> root = query.from(PaymentBatch.class);
    // The join is made once and passed into predicates, so the filter, the select and the group-by
    // all use the same join. The three-argument overload would add a second join.
    Join<PaymentBatch, PaymentBatchDetail> detail = root.join(PaymentBatch_.paymentBatchDetail);
    // The arguments must follow BatchSummaryDTO's all-args constructor order: count, amount,
    // status.
    query.select(cb.construct(BatchSummaryDTO.class, cb.count(root), cb.sum(root.get(PaymentBatch_.amount)),
        detail.get(PaymentBatchDetail_.paymentStatus)))
        .where(predicates(cb, query, root, detail, filter))
        .groupBy(detail.get(PaymentBatchDetail_.paymentStatus));
    return entityManager.createQuery(query).getResultList();
  }

  /**
   * Used by the count and list queries, which select no detail columns; it creates the detail join
   * they filter on.
   */
  private Predicate[] predicates(CriteriaBuilder cb, CriteriaQuery<?> query, Root<PaymentBatch> root,
      BatchFilterRequestDTO filter) {
    return predicates(cb, query, root, root.join(PaymentBatch_.paymentBatchDetail), filter);
  }

  /**
   * Adds one predicate for each criterion that is set, and the where clause combines them with
   * AND. An empty or null collection counts as unset, so an empty filter returns an empty array
   * and applies no restriction at all.
   */
  private Predicate[] predicates(CriteriaBuilder cb, CriteriaQuery<?> query, Root<PaymentBatch> root,
      Join<PaymentBatch, PaymentBatchDetail> detail, BatchFilterRequestDTO filter) {
    List<Predicate> predicates = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(filter.getVendorCodes())) {
      predicates.add(root.get(PaymentBatch_.vendorCode).in(filter.getVendorCodes()));
    }
    if (CollectionUtils.isNotEmpty(filter.getBatchIdentifiers())) {
      predicates.add(root.get(PaymentBatch_.identifier).in(filter.getBatchIdentifiers()));
    }
    if (filter.getFrom() != null) {
      // From and To are converted by CommonUtils.getDaysLocalEpoch and compared with
      // scheduledPaymentDay, including both ends.
      predicates.add(cb.greaterThanOrEqualTo(detail.get(PaymentBatchDetail_.scheduledPaymentDay),
          CommonUtils.getDaysLocalEpoch(filter.getFrom())));
    }
    if (filter.getTo() != null) {
      predicates.add(cb.lessThanOrEqualTo(detail.get(PaymentBatchDetail_.scheduledPaymentDay),
          CommonUtils.getDaysLocalEpoch(filter.getTo())));
    }
    if (CollectionUtils.isNotEmpty(filter.getStatus())) {
      predicates.add(detail.get(PaymentBatchDetail_.paymentStatus).in(filter.getStatus()));
    }
    if (CollectionUtils.isNotEmpty(filter.getPaymentMethods())) {
      predicates.add(detail.get(PaymentBatchDetail_.batchPaymentMethod).in(filter.getPaymentMethods()));
    }
    if (CollectionUtils.isNotEmpty(filter.getDortavikAccounts())) {
      predicates.add(detail.get(PaymentBatchDetail_.dortavikAccountIdentifier).in(filter.getDortavikAccounts()));
    }
    if (filter.getPaymentAmountRangeFrom() != null) {
      // The amount bounds apply to the batch's own amount, and both ends are included.
      predicates.add(cb.greaterThanOrEqualTo(root.get(PaymentBatch_.amount), filter.getPaymentAmountRangeFrom()));
    }
    if (filter.getPaymentAmountRangeTo() != null) {
      predicates.add(cb.lessThanOrEqualTo(root.get(PaymentBatch_.amount), filter.getPaymentAmountRangeTo()));
    }
    if (CollectionUtils.isNotEmpty(filter.getPayableEntityIdentifiers())) {
      // The subquery collects the batch ids of components whose payable entity has one of the
      // given identifiers. A batch matches if any of its components does.
      Subquery<Long> batchIds = query.subquery(Long.class);
      Root<PayableEntityComponent> component = batchIds.from(PayableEntityComponent.class);
      batchIds.select(component.get(PayableEntityComponent_.batchId)).where(component
          .get(PayableEntityComponent_.payableEntity).get(PayableEntity_.entityIdentifier)
          .in(filter.getPayableEntityIdentifiers()));
      predicates.add(root.get(BaseEntity_.id).in(batchIds));
    }
    return predicates.toArray(new Predicate[0]);
  }
}
