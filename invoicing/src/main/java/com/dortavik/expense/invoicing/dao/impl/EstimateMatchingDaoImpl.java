/*
 * Builds HQL over the EstimateMatching entity for three queries, each pairing its own SELECT head
 * with a shared WHERE tail. generateQuery appends conditions to the string, then addFilters binds
 * the matching named parameters on the created Query. Both read the same DTO fields, so they must
 * be called in that order for every query. Any exception, including a missing date range, is
 * logged and rethrown as ExpenseInvoicingException.
 */
package com.dortavik.expense.invoicing.dao.impl;

import com.dortavik.expense.invoicing.dao.EstimateMatchingDao;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.MatchingRequestDTO;
import com.dortavik.expense.invoicing.entity.mysql.EstimateMatching;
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
public class EstimateMatchingDaoImpl implements EstimateMatchingDao {

  private static final Logger log = LoggerFactory.getLogger(EstimateMatchingDaoImpl.class);

  @PersistenceContext
  private EntityManager entityManager;


  @Override
  @Transactional
  public Long getMatchingCount(final MatchingRequestDTO matchingRequestDTO) {

    // Unwraps the JPA EntityManager to a Hibernate Session so queries are built with Hibernate's
    // Query API.
    Session session = (Session) entityManager.getDelegate();
    try {
      StringBuilder sql = new StringBuilder();
      sql.append(" SELECT COUNT( EM ) FROM EstimateMatching EM  where EM.isActive = 1  ");
      generateQuery(sql, matchingRequestDTO);

      log.debug("generated count  query: {}", sql);

      Query query = session.createQuery(sql.toString());
      addFilters(query, matchingRequestDTO);

      // COUNT yields a single Long row, so uniqueResult is enough.
      Long count = (Long) query.uniqueResult();
      log.debug("count returned by filter: {}", count);
      return count;
    } catch (Exception exception) {
      log.error("error while fetching count for filter: {} error: {}",
          matchingRequestDTO,
          ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseInvoicingException("error while fetching data for filter api.");
    }
  }

  @Override
  @Transactional
  public List<EstimateMatching> getEstimateMatchingByFilters(
      final MatchingRequestDTO matchingRequestDTO, final Integer page, final Integer size) {
    Session session = (Session) entityManager.getDelegate();
    try {
      StringBuilder sql = new StringBuilder();
      sql.append(" SELECT EM FROM EstimateMatching EM  where EM.isActive = 1  ");
      generateQuery(sql, matchingRequestDTO);

      log.debug("generated count  query: {}", sql);

      Query query = session.createQuery(sql.toString());
      addFilters(query, matchingRequestDTO);

      // Paging is 1-based: page 3 with size 20 skips (3-1)*20 = 40 rows and returns up to 20. If
      // either value is null, the full result list is returned.
      if (page != null && size != null) {
        query.setMaxResults(size);
        query.setFirstResult((page - 1) * size);
      }
      return query.getResultList();
    } catch (Exception exception) {
      log.error("error while fetching for filter: {} error: {}",
          matchingRequestDTO,
          ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseInvoicingException("error while fetching data for filter api.");
    }
  }

  @Override
  @Transactional
  public List<EstimateSummaryDTO> getMatchingSummary(final MatchingRequestDTO matchingRequestDTO) {
    Session session = (Session) entityManager.getDelegate();
    try {
      // Clears the status filter before either query is built, so the grouped counts span every
      // status within the date and flag filters. The caller's DTO keeps the empty list afterwards.
      matchingRequestDTO.setMatchingStatuses(new ArrayList<>());
      StringBuilder sql = new StringBuilder();
      sql.append(" SELECT new com.dortavik.expense.invoicing.dto.EstimateSummaryDTO (  EM.status, count(*)  ) FROM EstimateMatching EM where EM.isActive = 1 ");
      generateQuery(sql, matchingRequestDTO);
      sql.append(" GROUP BY EM.status  ");

      StringBuilder totalSql = new StringBuilder();
      // Totals the same filtered rows under the literal 'TOTAL'. With no GROUP BY it returns
      // exactly one row.
      totalSql.append(" SELECT new com.dortavik.expense.invoicing.dto.EstimateSummaryDTO (  'TOTAL', count(*)  ) FROM EstimateMatching EM where EM.isActive = 1 ");
      generateQuery(totalSql, matchingRequestDTO);

      log.debug("generated filter data query: {}", totalSql);
      Query query = session.createQuery(sql.toString());

      Query totalQuery = session.createQuery(totalSql.toString());

      addFilters(totalQuery, matchingRequestDTO);

      addFilters(query, matchingRequestDTO);

      // Per-status rows come first and the TOTAL row is appended last; for example, two statuses
      // counting 3 and 2 yield those two rows followed by TOTAL 5.
      List<EstimateSummaryDTO> dtoList = query.getResultList();
      List<EstimateSummaryDTO> totalDto = totalQuery.getResultList();
      dtoList.addAll(totalDto);
      return dtoList;

    } catch (Exception exception) {
      log.error("error while fetching data for filter: {} error: {}", matchingRequestDTO, ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseInvoicingException("error while fetching data for filter api.");
    }
  }


  private void generateQuery(final StringBuilder sql, final MatchingRequestDTO matchingRequestDTO) {
    // The date range is always part of the query, which is why addFilters refuses to proceed
    // unless both dates are set.
    sql.append(" AND EM.uploadDate between :fromDate and :toDate ");

    if (CollectionUtils.isNotEmpty(matchingRequestDTO.getMatchingStatuses())) {
      // Added only for a non-empty list, matching the check in addFilters, so this named parameter
      // exists exactly when it gets bound.
      sql.append(" AND EM.status IN :matchingStatuses");
    }

    // A null flag leaves mismatchFlag unfiltered; true or false restrict the rows to 1 or 0.
    if (matchingRequestDTO.getFlagged() != null) {
      if (matchingRequestDTO.getFlagged()) {
        sql.append(" AND EM.mismatchFlag is 1 ");
      } else {
        sql.append(" AND EM.mismatchFlag is 0 ");
      }
    }
  }

  private void addFilters(final Query query, final MatchingRequestDTO matchingRequestDTO) {
    if (matchingRequestDTO.getFromDate() != null && matchingRequestDTO.getToDate() != null) {
      query.setParameter("fromDate", matchingRequestDTO.getFromDate());
      query.setParameter("toDate", matchingRequestDTO.getToDate());

      if (CollectionUtils.isNotEmpty(matchingRequestDTO.getMatchingStatuses())) {
        query.setParameter("matchingStatuses", matchingRequestDTO.getMatchingStatuses());
      }
    } else {
      // Thrown inside the callers' try blocks, where it is caught and replaced by the generic
      // filter-api exception. This message therefore reaches only the log.
      throw new ExpenseInvoicingException("Mandatory filters empty");
    }
  }

}
