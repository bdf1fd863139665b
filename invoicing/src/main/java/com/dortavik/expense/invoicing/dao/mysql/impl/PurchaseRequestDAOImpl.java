/*
 * Builds JPA Criteria queries that filter, count, page and summarise purchase requests and their
 * components. The request-level methods all take their WHERE clause from getPredicates. The
 * component-level methods set up the same three left joins and then take theirs from
 * getComponentPredicates, so a count and its matching page list always apply identical filters.
 * Every optional filter value that is null or an empty collection is skipped, and fixed active-row
 * conditions are always appended, so the predicate list is never empty. Paging is 1-based and
 * applied only when both page number and page size are supplied.
 */
package com.dortavik.expense.invoicing.dao.mysql.impl;

import com.dortavik.expense.invoicing.dao.mysql.PurchaseRequestDAO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestFilterRequestDTO;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequest;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestComponent;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestComponent_;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestVendor;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestVendor_;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequest_;
import com.dortavik.expense.invoicing.entity.mysql.Quantity;
import com.dortavik.expense.invoicing.entity.mysql.Quantity_;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Repository
public class PurchaseRequestDAOImpl implements PurchaseRequestDAO {

  /**
   * Container-injected persistence context; each method builds its own CriteriaBuilder and query
   * from it, so no query state carries over between calls.
   */
  @PersistenceContext private EntityManager entityManager;

  @Override
  @Transactional
  public Long getCount(PurchaseRequestFilterRequestDTO filterDTO) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);

    Root<PurchaseRequest> purchaseRequestRoot = cq.from(PurchaseRequest.class);

    // Uses the same predicate list as getPurchaseRequests, so this count is the total across all
    // pages of that list.
    List<Predicate> predicates = getPredicates(cb, purchaseRequestRoot, filterDTO);

    cq.select(cb.count(purchaseRequestRoot)).where(predicates.toArray(new Predicate[0]));

    return entityManager.createQuery(cq).getSingleResult();
  }

  @Override
  @Transactional
  public List<PurchaseRequest> getPurchaseRequests(
      PurchaseRequestFilterRequestDTO filterDTO, Integer pageNumber, Integer pageSize) {

    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<PurchaseRequest> cq = cb.createQuery(PurchaseRequest.class);

    Root<PurchaseRequest> purchaseRequestRoot = cq.from(PurchaseRequest.class);

    List<Predicate> predicates = getPredicates(cb, purchaseRequestRoot, filterDTO);

    cq.select(purchaseRequestRoot).where(predicates.toArray(new Predicate[0]));

    TypedQuery<PurchaseRequest> typedQuery = entityManager.createQuery(cq);

    // Both values are needed to page; if either is null the full filtered list is returned. Pages
    // start at 1: page 3 with size 20 skips 40 rows and returns rows 41 to 60.
    if (pageSize != null && pageNumber != null) {
      typedQuery.setFirstResult(pageSize * (pageNumber - 1));
      typedQuery.setMaxResults(pageSize);
    }

    return typedQuery.getResultList();
  }

  @Override
  @Transactional
  public List<EstimateSummaryDTO> getSummary(PurchaseRequestFilterRequestDTO filterDTO) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<EstimateSummaryDTO> cq = cb.createQuery(EstimateSummaryDTO.class);

    Root<PurchaseRequest> purchaseRequestRoot = cq.from(PurchaseRequest.class);

    List<Predicate> predicates = getPredicates(cb, purchaseRequestRoot, filterDTO);

    // Groups the filtered requests by status and returns one row per status holding the status,
    // the number of requests and the sum of their totalAmount. With a non-Tuple result class,
    // multiselect needs an EstimateSummaryDTO constructor taking these three values in this order.
    cq.multiselect(
            purchaseRequestRoot.get(PurchaseRequest_.status),
            cb.count(purchaseRequestRoot),
            cb.sum(purchaseRequestRoot.get(PurchaseRequest_.totalAmount)))
        .where(predicates.toArray(new Predicate[0]))
        .groupBy(purchaseRequestRoot.get(PurchaseRequest_.status));

    TypedQuery<EstimateSummaryDTO> typedQuery = entityManager.createQuery(cq);
    return typedQuery.getResultList();
  }

  @Override
  public List<PurchaseRequestComponent> getPurchaseRequestComponents(
      PurchaseRequestComponentFilterRequestDTO filterDTO, Integer pageNumber, Integer pageSize) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<PurchaseRequestComponent> cq = cb.createQuery(PurchaseRequestComponent.class);

    Root<PurchaseRequestComponent> purchaseRequestComponentRoot =
        cq.from(PurchaseRequestComponent.class);
    // Left joins keep components that have no purchase request, preferred vendor or quantity row.
    // A filter on a joined field then drops them, because a null value fails the IN or range test.
    Join<PurchaseRequestComponent, PurchaseRequest> purchaseRequestRoot =
        purchaseRequestComponentRoot.join(PurchaseRequestComponent_.purchaseRequest, JoinType.LEFT);
    Join<PurchaseRequestComponent, PurchaseRequestVendor> purchaseVendorRoot =
        purchaseRequestComponentRoot.join(PurchaseRequestComponent_.preferredVendor, JoinType.LEFT);
    Join<PurchaseRequestComponent, Quantity> purchaseQuantityRoot =
        purchaseRequestComponentRoot.join(PurchaseRequestComponent_.quantity, JoinType.LEFT);

    List<Predicate> predicates =
        getComponentPredicates(
            cb,
            purchaseRequestComponentRoot,
            purchaseRequestRoot,
            purchaseQuantityRoot,
            purchaseVendorRoot,
            filterDTO);

    cq.select(purchaseRequestComponentRoot).where(predicates.toArray(new Predicate[0]));

    TypedQuery<PurchaseRequestComponent> typedQuery = entityManager.createQuery(cq);

    // Paging works as in getPurchaseRequests: page 2 with size 50 starts at offset 50 and returns
    // at most 50 components.
    if (pageSize != null && pageNumber != null) {
      typedQuery.setFirstResult(pageSize * (pageNumber - 1));
      typedQuery.setMaxResults(pageSize);
    }

    return typedQuery.getResultList();
  }

  @Override
  public Long getComponentCount(PurchaseRequestComponentFilterRequestDTO filterDTO) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);

    Root<PurchaseRequestComponent> purchaseRequestComponentRoot =
        cq.from(PurchaseRequestComponent.class);
    // These joins must match getPurchaseRequestComponents exactly, because getComponentPredicates
    // reads fields from each join and the count must cover the same rows as the paged list.
    Join<PurchaseRequestComponent, PurchaseRequest> purchaseRequestRoot =
        purchaseRequestComponentRoot.join(PurchaseRequestComponent_.purchaseRequest, JoinType.LEFT);
    Join<PurchaseRequestComponent, PurchaseRequestVendor> purchaseVendorRoot =
        purchaseRequestComponentRoot.join(PurchaseRequestComponent_.preferredVendor, JoinType.LEFT);
    Join<PurchaseRequestComponent, Quantity> purchaseQuantityRoot =
        purchaseRequestComponentRoot.join(PurchaseRequestComponent_.quantity, JoinType.LEFT);

    List<Predicate> predicates =
        getComponentPredicates(
            cb,
            purchaseRequestComponentRoot,
            purchaseRequestRoot,
            purchaseQuantityRoot,
            purchaseVendorRoot,
            filterDTO);

    cq.select(cb.count(purchaseRequestComponentRoot)).where(predicates.toArray(new Predicate[0]));

    return entityManager.createQuery(cq).getSingleResult();
  }

  /**
   * Turns each supplied component filter into a predicate that is AND-ed with the rest.
   * Request-level fields such as code, status and delivery state are read through the
   * purchase-request join, vendor names through the vendor join, and open, received and damaged
   * amounts through the quantity join.
   */
  private List<Predicate> getComponentPredicates(
      CriteriaBuilder cb,
      Root<PurchaseRequestComponent> purchaseRequestComponentRoot,
      Join<PurchaseRequestComponent, PurchaseRequest> purchaseRequestJoin,
      Join<PurchaseRequestComponent, Quantity> purchaseQuantityRoot,
      Join<PurchaseRequestComponent, PurchaseRequestVendor> purchaseVendorRoot,
      PurchaseRequestComponentFilterRequestDTO filterDTO) {

    List<Predicate> predicates = new ArrayList<>(0);

    // CollectionUtils.isNotEmpty treats null and empty alike, so an empty list means no
    // restriction rather than matching nothing.
    if (CollectionUtils.isNotEmpty(filterDTO.getPrCode())) {
      predicates.add(purchaseRequestJoin.get(PurchaseRequest_.code).in(filterDTO.getPrCode()));
    }
    if (CollectionUtils.isNotEmpty(filterDTO.getId())) {
      predicates.add(purchaseRequestComponentRoot.get(PurchaseRequestComponent_.id).in(filterDTO.getId()));
    }
    if (CollectionUtils.isNotEmpty(filterDTO.getRfqCode())) {
      predicates.add(purchaseRequestJoin.get(PurchaseRequest_.rfqCode).in(filterDTO.getRfqCode()));
    }
    if (CollectionUtils.isNotEmpty(filterDTO.getDeliveryLocation())) {
      predicates.add(
          purchaseRequestJoin
              .get(PurchaseRequest_.deliveryLocation)
              .in(filterDTO.getDeliveryLocation()));
    }
    if (CollectionUtils.isNotEmpty(filterDTO.getExpenseComponent())) {
      predicates.add(
          purchaseRequestJoin
              .get(PurchaseRequest_.expenseComponent)
              .in(filterDTO.getExpenseComponent()));
    }
    if (CollectionUtils.isNotEmpty(filterDTO.getStatus())) {
      predicates.add(purchaseRequestJoin.get(PurchaseRequest_.status).in(filterDTO.getStatus()));
    }
    if (CollectionUtils.isNotEmpty(filterDTO.getItemType())) {
      predicates.add(
          purchaseRequestComponentRoot.get(PurchaseRequestComponent_.itemType).in(filterDTO.getItemType()));
    }
    if (CollectionUtils.isNotEmpty(filterDTO.getItemCode())) {
      predicates.add(
          purchaseRequestComponentRoot.get(PurchaseRequestComponent_.itemCode).in(filterDTO.getItemCode()));
    }
    // The lower delivery bound passes a component if either date reaches it. With fromDelivery on
    // the 10th, a component running from the 1st to the 15th passes because its end date is on or
    // after the 10th, even though it started earlier.
    if (filterDTO.getFromDelivery() != null) {
      predicates.add(
          cb.or(
              cb.greaterThanOrEqualTo(purchaseRequestComponentRoot.get(PurchaseRequestComponent_.deliveryStartDate), filterDTO.getFromDelivery()),
              cb.greaterThanOrEqualTo(purchaseRequestComponentRoot.get(PurchaseRequestComponent_.deliveryEndDate), filterDTO.getFromDelivery())));
    }
    // Likewise toDelivery keeps a component if either its start or its end date is on or before
    // the bound, so windows that only partly overlap the range still match.
    if (filterDTO.getToDelivery() != null) {
      predicates.add(
          cb.or(
              cb.lessThanOrEqualTo(purchaseRequestComponentRoot.get(PurchaseRequestComponent_.deliveryStartDate), filterDTO.getToDelivery()),
              cb.lessThanOrEqualTo(purchaseRequestComponentRoot.get(PurchaseRequestComponent_.deliveryEndDate), filterDTO.getToDelivery())));
    }
    if (CollectionUtils.isNotEmpty(filterDTO.getStateCode())) {
      predicates.add(purchaseRequestJoin.get(PurchaseRequest_.deliveryState).in(filterDTO.getStateCode()));
    }
    // Quantity bounds are inclusive and independent of each other; giving only a lower bound
    // leaves the upper end open.
    if (filterDTO.getFromOpenQuantity() != null) {
      predicates.add(cb.greaterThanOrEqualTo(purchaseQuantityRoot.get(Quantity_.open), filterDTO.getFromOpenQuantity()));
    }
    if (filterDTO.getToOpenQuantity() != null) {
      predicates.add(cb.lessThanOrEqualTo(purchaseQuantityRoot.get(Quantity_.open), filterDTO.getToOpenQuantity()));
    }
    if (filterDTO.getFromReceivedQuantity() != null) {
      predicates.add(cb.greaterThanOrEqualTo(purchaseQuantityRoot.get(Quantity_.received), filterDTO.getFromReceivedQuantity()));
    }
    if (filterDTO.getToReceivedQuantity() != null) {
      predicates.add(cb.lessThanOrEqualTo(purchaseQuantityRoot.get(Quantity_.received), filterDTO.getToReceivedQuantity()));
    }
    if (filterDTO.getFromDamagedQuantity() != null) {
      predicates.add(cb.greaterThanOrEqualTo(purchaseQuantityRoot.get(Quantity_.damaged), filterDTO.getFromDamagedQuantity()));
    }
    if (filterDTO.getToDamagedQuantity() != null) {
      predicates.add(cb.lessThanOrEqualTo(purchaseQuantityRoot.get(Quantity_.damaged), filterDTO.getToDamagedQuantity()));
    }
    if (CollectionUtils.isNotEmpty(filterDTO.getPreferredVendors())) {
      predicates.add(purchaseVendorRoot.get(PurchaseRequestVendor_.vendorName).in(filterDTO.getPreferredVendors()));
    }

    // These two conditions are added whatever the filter holds. Under SQL comparison rules a null
    // force-close flag does not satisfy the not-equal test, so only components whose flag holds a
    // non-true value pass.
    predicates.add(cb.equal(purchaseRequestComponentRoot.get(PurchaseRequestComponent_.isActive), true));
    predicates.add(cb.notEqual(purchaseRequestComponentRoot.get(PurchaseRequestComponent_.requesterForceClose), true));

    return predicates;
  }

  /**
   * Builds the request-level filter shared by getCount, getPurchaseRequests and getSummary. Each
   * non-empty list becomes an IN test and each non-null bound an inclusive comparison, all
   * combined with AND.
   */
  private List<Predicate> getPredicates(
      CriteriaBuilder cb,
      Root<PurchaseRequest> purchaseRequestRoot,
      PurchaseRequestFilterRequestDTO filterDTO) {

    List<Predicate> predicates = new ArrayList<>(0);

    if (CollectionUtils.isNotEmpty(filterDTO.getPrCode()))
      predicates.add(purchaseRequestRoot.get(PurchaseRequest_.code).in(filterDTO.getPrCode()));
    if (CollectionUtils.isNotEmpty(filterDTO.getRfqCode()))
      predicates.add(purchaseRequestRoot.get(PurchaseRequest_.rfqCode).in(filterDTO.getRfqCode()));
    if (CollectionUtils.isNotEmpty(filterDTO.getDepartment()))
      predicates.add(
          purchaseRequestRoot.get(PurchaseRequest_.department).in(filterDTO.getDepartment()));
    if (CollectionUtils.isNotEmpty(filterDTO.getLineOfBusiness()))
      predicates.add(
          purchaseRequestRoot
              .get(PurchaseRequest_.lineOfBusiness)
              .in(filterDTO.getLineOfBusiness()));
    if (CollectionUtils.isNotEmpty(filterDTO.getStatus()))
      predicates.add(purchaseRequestRoot.get(PurchaseRequest_.status).in(filterDTO.getStatus()));
    if (CollectionUtils.isNotEmpty(filterDTO.getDeliveryLocation()))
      predicates.add(
          purchaseRequestRoot
              .get(PurchaseRequest_.deliveryLocation)
              .in(filterDTO.getDeliveryLocation()));
    if (CollectionUtils.isNotEmpty(filterDTO.getRequesterLocation()))
      predicates.add(
          purchaseRequestRoot
              .get(PurchaseRequest_.requesterLocation)
              .in(filterDTO.getRequesterLocation()));
    // The filter's expense-type list is matched against the expenseComponent field.
    if (CollectionUtils.isNotEmpty(filterDTO.getExpenseType()))
      predicates.add(
          purchaseRequestRoot.get(PurchaseRequest_.expenseComponent).in(filterDTO.getExpenseType()));
    if (CollectionUtils.isNotEmpty(filterDTO.getExpenseNature()))
      predicates.add(
          purchaseRequestRoot.get(PurchaseRequest_.expenseNature).in(filterDTO.getExpenseNature()));
    if (CollectionUtils.isNotEmpty(filterDTO.getCurrency()))
      predicates.add(purchaseRequestRoot.get(PurchaseRequest_.currency).in(filterDTO.getCurrency()));
    if (CollectionUtils.isNotEmpty(filterDTO.getCreatedBy()))
      predicates.add(purchaseRequestRoot.get(PurchaseRequest_.createdBy).in(filterDTO.getCreatedBy()));
    // Amount bounds are inclusive: a minimum of 100 keeps a request totalling exactly 100.
    if (filterDTO.getMinAmount() != null)
      predicates.add(
          cb.greaterThanOrEqualTo(
              purchaseRequestRoot.get(PurchaseRequest_.totalAmount), filterDTO.getMinAmount()));
    if (filterDTO.getMaxAmount() != null)
      predicates.add(
          cb.lessThanOrEqualTo(
              purchaseRequestRoot.get(PurchaseRequest_.totalAmount), filterDTO.getMaxAmount()));
    // Created bounds are inclusive, so a request created exactly at createdTo is included.
    if (filterDTO.getCreatedFrom() != null)
      predicates.add(
          cb.greaterThanOrEqualTo(
              purchaseRequestRoot.get(PurchaseRequest_.createdTimestamp), filterDTO.getCreatedFrom()));
    if (filterDTO.getCreatedTo() != null)
      predicates.add(
          cb.lessThanOrEqualTo(
              purchaseRequestRoot.get(PurchaseRequest_.createdTimestamp), filterDTO.getCreatedTo()));

    // Always appended, so inactive requests never appear in counts, pages or summaries.
    predicates.add(cb.equal(purchaseRequestRoot.get(PurchaseRequest_.isActive), true));

    return predicates;
  }
}
