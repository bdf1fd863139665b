/*
 * Looks up active purchase orders through the Hibernate session behind the injected entity
 * manager, narrowed by the fields of a filter DTO. getCount and getPurchaseOrders build HQL over
 * purchase order components, append conditions from addFilters and bind values with setParameters.
 * getSummary follows the same path in native SQL through addFiltersNative, then groups by status.
 * Each condition and its matching parameter are guarded by the same null or empty test, so a
 * placeholder is bound only when its clause exists. Failures are logged and turned into zero or an
 * empty list instead of being thrown.
 */
package com.dortavik.expense.invoicing.dao.mysql.impl;

import com.dortavik.expense.invoicing.dao.mysql.PurchaseOrderDAO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderFilterRequestDTO;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PurchaseOrderDAOImpl implements PurchaseOrderDAO {

    private static final Logger log = LoggerFactory.getLogger(PurchaseOrderDAOImpl.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional
    public Long getCount(PurchaseOrderFilterRequestDTO filterDTO) {
        // getDelegate unwraps the JPA entity manager to the Hibernate Session, whose typed
        // createQuery and createNativeQuery are used in every method here.
        Session s = (Session) entityManager.getDelegate();
        try {
            // Counting distinct orders, not components, matters because one order can have several
            // components that all match. Without distinct, an order with three matching components
            // would count as three. The base ends in a WHERE condition, so every appended filter
            // can begin with AND.
            String queryString = "SELECT count( distinct POC.purchaseOrder ) from PurchaseOrderComponent POC WHERE POC.purchaseOrder.isActive = 1 ";
            queryString += addFilters(filterDTO);
            Query<Long> query = s.createQuery(queryString, Long.class);
            setParameters(query, filterDTO);
            return query.getSingleResult();
        } catch (Exception e) {
            log.error("Error fetching PurchaseOrder Count DTOs: " + ExceptionUtils.getFullStackTrace(e));
            // A failed query is reported as zero, the same result as no matches, so callers cannot
            // tell the two apart.
            return 0L;
        }
    }

    @Override
    @Transactional
    public List<PurchaseOrder> getPurchaseOrders(PurchaseOrderFilterRequestDTO filterDTO, Integer pageNumber, Integer pageSize) {
        Session s = (Session) entityManager.getDelegate();
        try {
            String queryString = "SELECT distinct POC.purchaseOrder from PurchaseOrderComponent POC WHERE POC.purchaseOrder.isActive = 1 ";
            queryString += addFilters(filterDTO);
            Query<PurchaseOrder> query = s.createQuery(queryString, PurchaseOrder.class);
            setParameters(query, filterDTO);
            // Paging applies only when both values are given; otherwise every matching order is
            // returned. pageNumber is 1-based: page 3 with size 20 gives firstResult 40 and at
            // most 20 rows.
            if (pageSize != null && pageNumber != null) {
                query.setFirstResult(pageSize * (pageNumber - 1));
                query.setMaxResults(pageSize);
            }
            return query.getResultList();
        } catch (Exception e) {
            log.error("Error fetching estimate PurchaseOrder DTOs: " + ExceptionUtils.getFullStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * Takes a raw Query so the same binding serves both the HQL queries and the native summary
     * query. Each name here must match the placeholder written by addFilters and addFiltersNative,
     * under the same condition. Binding a name the query string lacks makes Hibernate reject the
     * call, which the callers catch and log. Collections are bound to in clauses and expand to one
     * value per element.
     */
    private void setParameters(Query query, PurchaseOrderFilterRequestDTO filterDTO) {
        if (CollectionUtils.isNotEmpty(filterDTO.getStatus())) {
            query.setParameter("status", filterDTO.getStatus());
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getPrCode())) {
            query.setParameter("prCode", filterDTO.getPrCode());
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getPoCode())) {
            query.setParameter("poCode", filterDTO.getPoCode());
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getVendorCode())) {
            query.setParameter("vendorCode", filterDTO.getVendorCode());
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getDeliveryLocation())) {
            query.setParameter("deliveryLocation", filterDTO.getDeliveryLocation());
        }
        if (filterDTO.getMinOpenAmount() != null) {
            query.setParameter("minOpenAmount", filterDTO.getMinOpenAmount());
        }
        if (filterDTO.getMaxOpenAmount() != null) {
            query.setParameter("maxOpenAmount", filterDTO.getMaxOpenAmount());
        }
        if (filterDTO.getFromDeliveryStart() != null) {
            query.setParameter("fromDeliveryStartDate", filterDTO.getFromDeliveryStart());
        }
        if (filterDTO.getToDeliveryStart() != null) {
            query.setParameter("toDeliveryStartDate", filterDTO.getToDeliveryStart());
        }
        if (filterDTO.getFromDeliveryEnd() != null) {
            query.setParameter("fromDeliveryEndDate", filterDTO.getFromDeliveryEnd());
        }
        if (filterDTO.getToDeliveryEnd() != null) {
            query.setParameter("toDeliveryEndDate", filterDTO.getToDeliveryEnd());
        }
    }

    /**
     * Each clause starts with AND because it is appended after the fixed isActive condition. Null
     * values and empty lists add nothing, so an empty list means no filter on that field. Range
     * bounds are inclusive: minOpenAmount 10 and maxOpenAmount 50 keep components whose
     * openQuantity is 10 through 50.
     */
    private String addFilters(PurchaseOrderFilterRequestDTO filterDTO) {
        String filters = "";
        if (CollectionUtils.isNotEmpty(filterDTO.getStatus())) {
            filters += " AND POC.purchaseOrder.status in :status ";
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getPrCode())) {
            // This condition reaches the purchase request through the component's link to a
            // purchase request component.
            filters += " AND POC.purchaseRequestComponent.purchaseRequest.code in :prCode ";
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getPoCode())) {
            filters += " AND POC.purchaseOrder.code in :poCode ";
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getVendorCode())) {
            filters += " AND POC.purchaseOrder.vendorCode in :vendorCode ";
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getDeliveryLocation())) {
            filters += " AND POC.deliveryLocation in :deliveryLocation ";
        }
        if (filterDTO.getMinOpenAmount() != null) {
            filters += " AND POC.openQuantity >= :minOpenAmount ";
        }
        if (filterDTO.getMaxOpenAmount() != null) {
            filters += " AND POC.openQuantity <= :maxOpenAmount ";
        }
        if (filterDTO.getFromDeliveryStart() != null) {
            filters += " AND POC.deliveryStartDate >= :fromDeliveryStartDate ";
        }
        if (filterDTO.getToDeliveryStart() != null) {
            filters += " AND POC.deliveryStartDate <= :toDeliveryStartDate ";
        }
        if (filterDTO.getFromDeliveryEnd() != null) {
            filters += " AND POC.deliveryEndDate >= :fromDeliveryEndDate ";
        }
        if (filterDTO.getToDeliveryEnd() != null) {
            filters += " AND POC.deliveryEndDate <= :toDeliveryEndDate ";
        }
        return filters;
    }

    /**
     * Mirrors addFilters clause for clause, but with SQL column names and the table aliases PO, PR
     * and POC. Those aliases must match the joins written in getSummary.
     */
    private String addFiltersNative(PurchaseOrderFilterRequestDTO filterDTO) {
        String filters = "";
        if (CollectionUtils.isNotEmpty(filterDTO.getStatus())) {
            filters += " AND PO.status in :status ";
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getPrCode())) {
            filters += " AND PR.code in :prCode ";
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getPoCode())) {
            filters += " AND PO.code in :poCode ";
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getVendorCode())) {
            filters += " AND PO.vendor_code in :vendorCode ";
        }
        if (CollectionUtils.isNotEmpty(filterDTO.getDeliveryLocation())) {
            filters += " AND POC.delivery_location in :deliveryLocation ";
        }
        if (filterDTO.getMinOpenAmount() != null) {
            filters += " AND POC.open_quantity >= :minOpenAmount ";
        }
        if (filterDTO.getMaxOpenAmount() != null) {
            filters += " AND POC.open_quantity <= :maxOpenAmount ";
        }
        if (filterDTO.getFromDeliveryStart() != null) {
            filters += " AND POC.delivery_start >= :fromDeliveryStartDate ";
        }
        if (filterDTO.getToDeliveryStart() != null) {
            filters += " AND POC.delivery_start <= :toDeliveryStartDate ";
        }
        if (filterDTO.getFromDeliveryEnd() != null) {
            filters += " AND POC.delivery_end >= :fromDeliveryEndDate ";
        }
        if (filterDTO.getToDeliveryEnd() != null) {
            filters += " AND POC.delivery_end <= :toDeliveryEndDate ";
        }
        return filters;
    }

    @Override
    public List<EstimateSummaryDTO> getSummary(PurchaseOrderFilterRequestDTO filterDTO) {
        Session s = (Session) entityManager.getDelegate();
        try {
            // The inner select distinct PO.* reduces matching components to one row per order, so
            // each order's total_amount is summed once. The outer query then groups by status.
            // Example: two orders of one status with totals 100 and 50, the first having three
            // matching components, yield that status with count 2 and amount 150.
            String queryString = "select status,count(*), sum(pocpp.total_amount) from " +
                    "                                    (select distinct PO.* from purchase_order_component POC   " +
                    "                                        left join purchase_order PO on POC.purchase_order_id = PO.id " +
                    "                                        left join purchase_request_component PRC on POC.purchase_request_component_id = PRC.id " +
                    "                                        left join purchase_request PR on PRC.purchase_request_id = PR.id WHERE PO.is_active = 1 ";
            queryString += addFiltersNative(filterDTO);
            // The derived table needs the alias pocpp because the outer select and group by refer
            // to it.
            queryString += ") as pocpp group by pocpp.status";
            // A raw Query is used because a native query without a result mapping returns each row
            // as an Object array.
            Query query = s.createNativeQuery(queryString);
            setParameters(query, filterDTO);
            // Each row is read by position: status, count, sum, in the order of the outer select
            // list.
            return ((List<Object[]>) query.getResultList()).stream().map(e -> {
                EstimateSummaryDTO summaryDTO = new EstimateSummaryDTO();
                summaryDTO.setStatus((String) e[0]);
                // The cast expects the driver to return count(*) as BigInteger. Any other type
                // raises ClassCastException, which the catch below turns into an empty list.
                summaryDTO.setCount(((BigInteger) e[1]).longValue());
                summaryDTO.setAmount((BigDecimal) e[2]);
                return summaryDTO;
            }).collect(Collectors.toList());
        } catch (Exception e) {
            // As in the other two methods, errors end in a log entry and an empty result rather
            // than an exception.
            log.error("Error fetching PurchaseOrder Summary DTOs: " + ExceptionUtils.getFullStackTrace(e));
            return new ArrayList<>();
        }
    }

}
