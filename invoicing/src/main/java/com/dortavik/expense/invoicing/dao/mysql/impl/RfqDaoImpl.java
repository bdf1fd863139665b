/*
 * Counts and pages active Rfq entities with HQL strings built at run time. Both public methods
 * append the same optional clauses from additionalQuery and then bind values through setParameter.
 * setParameter must set exactly the placeholders that additionalQuery wrote, under the same
 * conditions, or Hibernate fails on an unbound or unknown parameter name.
 */
package com.dortavik.expense.invoicing.dao.mysql.impl;

import com.dortavik.expense.invoicing.dao.mysql.RfqDao;
import com.dortavik.expense.invoicing.entity.mysql.rfq.Rfq;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Slf4j
@Repository
public class RfqDaoImpl implements RfqDao {

  @PersistenceContext private EntityManager entityManager;

  @Override
  public Long getCount(
      Long createdFrom,
      Long createdTo,
      Long cutoffFrom,
      Long cutoffTo,
      List<String> codes,
      List<String> expenseTypes) {
    // The EntityManager's delegate is used as a Hibernate Session so that HQL can be run directly.
    Session s = (Session) entityManager.getDelegate();
    try {
      String query =
          "select count(distinct RFQ) from Rfq RFQ  where isActive=1 "
              + additionalQuery(createdFrom, createdTo, cutoffFrom, cutoffTo, codes, expenseTypes);
      Query hqlQuery = s.createQuery(query);
      setParameter(createdFrom, createdTo, cutoffFrom, cutoffTo, codes, expenseTypes, hqlQuery);
      return (Long) hqlQuery.getSingleResult();
    } catch (Exception e) {
      log.error("Error : {}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException("Filter count query failed");
    }
  }

  @Override
  public List<Rfq> getFilters(
      Long createdFrom,
      Long createdTo,
      Long cutoffFrom,
      Long cutoffTo,
      List<String> codes,
      List<String> expenseTypes,
      Integer page,
      Integer size) {
    Session s = (Session) entityManager.getDelegate();
    String query =
        "SELECT (RFQ) FROM Rfq RFQ  where isActive = true"
            + additionalQuery(createdFrom, createdTo, cutoffFrom, cutoffTo, codes, expenseTypes);
    Query liteDTOQuery = s.createQuery(query);
    setParameter(createdFrom, createdTo, cutoffFrom, cutoffTo, codes, expenseTypes, liteDTOQuery);
    // Page numbers start at 1, so page 2 with size 25 skips 25 rows; both page and size must be
    // non-null here.
    liteDTOQuery.setFirstResult((page - 1) * size);
    liteDTOQuery.setMaxResults(size);
    return liteDTOQuery.getResultList();
  }

  private String additionalQuery(
      Long createdFrom,
      Long createdTo,
      Long cutoffFrom,
      Long cutoffTo,
      List<String> codes,
      List<String> expenseTypes) {
    StringBuilder stringBuilder = new StringBuilder();
    // Each clause begins with " and ", so it can be appended directly after the fixed isActive
    // condition in either query.
    if (!CollectionUtils.isEmpty(codes)) {
      stringBuilder.append(" and code in :codes ");
    }
    // A date range is added only when both ends are given, and a single bound is ignored. BETWEEN
    // includes both ends.
    if (createdFrom != null && createdTo != null) {
      stringBuilder.append(" and createdTimestamp between :createdFrom and :createdTo ");
    }
    if (cutoffFrom != null && cutoffTo != null) {
      stringBuilder.append(" and quotationCutoffDate between :cutoffFrom and :cutoffTo ");
    }
    if (!CollectionUtils.isEmpty(expenseTypes)) {
      stringBuilder.append(" and expenseComponent in :expenseTypes ");
    }
    return stringBuilder.toString();
  }

  private void setParameter(
      Long createdFrom,
      Long createdTo,
      Long cutoffFrom,
      Long cutoffTo,
      List<String> codes,
      List<String> expenseTypes,
      Query query) {
    // These conditions mirror additionalQuery one for one; binding order does not matter because
    // the parameters are named.
    if (!CollectionUtils.isEmpty(codes)) {
      query.setParameter("codes", codes);
    }
    if (!CollectionUtils.isEmpty(expenseTypes)) {
      query.setParameter("expenseTypes", expenseTypes);
    }
    if (createdFrom != null && createdTo != null) {
      query.setParameter("createdFrom", createdFrom);
      query.setParameter("createdTo", createdTo);
    }
    if (cutoffFrom != null && cutoffTo != null) {
      query.setParameter("cutoffFrom", cutoffFrom);
      query.setParameter("cutoffTo", cutoffTo);
    }
  }
}
