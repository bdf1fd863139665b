/*
 * Reads security books for counts, status summaries, paged listings and provision summaries. For
 * each use, a CommonUtils helper generates the HQL text, and setCommonQueryParametersByFilter
 * binds the same filter. The paged listing also sets each row's date from its day id. It then runs
 * a second query for the charges of that page and sums fixed charges and automated adjustments per
 * book. Each method logs and swallows any exception, returning 0L or an empty list instead.
 */
package com.dortavik.expense.billing.dao.impl;

import com.dortavik.expense.billing.dao.SecurityBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.manpower.ManpowerBookLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBookCharge;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

@Repository
public class SecurityBookDaoImpl implements SecurityBookDao {

  private static final Logger log = LoggerFactory.getLogger(SecurityBookDaoImpl.class);

  @PersistenceContext private EntityManager entityManager;

  @Override
  public Long getSecurityBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
    // The Hibernate Session is used for its Query API, including uniqueResult.
    Session session = (Session) entityManager.getDelegate();

    try {
      String sql = CommonUtils.generateSecurityFilterCountQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);
      Long count = (Long) query.uniqueResult();
      return count;
    } catch (Exception exception) {
      log.error(
          "Error in fetching count of expense book filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
    }
    return 0L;
  }

  @Override
  public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    Session session = (Session) entityManager.getDelegate();

    try {
      String sql = CommonUtils.generateSecurityFilterSummaryQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);
      List<ExpenseBookSummaryDTO> summaryDTOList = query.getResultList();
      return summaryDTOList;
    } catch (Exception exception) {
      log.error(
          "Error in fetching security book summary data filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
    }
    return new ArrayList<>();
  }

  @Override
  public List<ManpowerBookLiteDTO> getSecurityBookByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
    Session session = (Session) entityManager.getDelegate();

    try {
      String sql = CommonUtils.generateSecurityFilterDataQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);
      // Pages are zero-based: page 1 with size 50 skips 50 rows and returns up to 50. A null page
      // or size returns every match.
      if (page != null && size != null) {
        query.setMaxResults(size);
        query.setFirstResult(page * size);
      }
      List<ManpowerBookLiteDTO> list = query.getResultList();
      // Returning early on an empty page also keeps the charges query below from running with an
      // empty IN list.
      if (CollectionUtils.isEmpty(list)) {
        return Collections.emptyList();
      }
      // Each row's date becomes the start-of-day milliseconds that DurationUtils derives from the
      // row's day id.
      list.forEach(
          liteDTO ->
              liteDTO.setDate(
                  DurationUtils.getStartOfDayFromDateId(liteDTO.getDaysId()).getMillis()));
      // Only fixed charges and automated adjustments are loaded, and only for the books on this
      // page, in one query rather than one query per book.
      Query chargesQuery =
          session.createQuery(
              "SELECT SBC FROM SecurityBookCharge SBC WHERE SBC.securityBook.id IN :securityBooks AND ( SBC.isFixedCharge=1 OR SBC.chargeType = 'AUTOMATED_ADJUSTMENT')");

      chargesQuery.setParameter(
          "securityBooks",
          list.stream()
              .map(ExpenseBookLiteDTO::getExpenseBookId)
              .collect(Collectors.toList()));

      List<SecurityBookCharge> securityBookCharges = chargesQuery.getResultList();
      // Charges are grouped by their owning book id so that each row can look up its own charges.
      Map<Long, List<SecurityBookCharge>> bookIDVsCharges = new HashMap<>();
      if (CollectionUtils.isNotEmpty(securityBookCharges)) {
        securityBookCharges.forEach(
            charge ->
                bookIDVsCharges
                    .computeIfAbsent(charge.getSecurityBook().getId(), listCharge -> new ArrayList<>())
                    .add(charge));
      }
      for (ManpowerBookLiteDTO liteDTO : list) {
        List<SecurityBookCharge> charges = bookIDVsCharges.get(liteDTO.getExpenseBookId());
        // Books with no matching charges keep both totals at zero.
        BigDecimal fixedCharge = BigDecimal.ZERO;
        BigDecimal autoAdjustment = BigDecimal.ZERO;
        if (CollectionUtils.isNotEmpty(charges)) {
          for (SecurityBookCharge charge : charges) {
            // A fixed charge is counted only as fixed, even if its type is AUTOMATED_ADJUSTMENT.
            // For example, charges of fixed 100, adjustment 20 and fixed 50 give fixedCharges 150
            // and autoAdjustment 20.
            if (charge.getIsFixedCharge()) {
              fixedCharge = fixedCharge.add(charge.getChargeAmount());
            } else if (AdjustmentChargeReason.AUTOMATED_ADJUSTMENT
                .name()
                .equals(charge.getChargeType())) {
              autoAdjustment = autoAdjustment.add(charge.getChargeAmount());
            }
          }
        }
        liteDTO.setAutoAdjustment(autoAdjustment);
        liteDTO.setFixedCharges(fixedCharge);
      }

      return list;
    } catch (Exception exception) {
      log.error(
          "Error while fetching security book data filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
    }
    return new ArrayList<>();
  }

  @Override
  public List<ProvisionSummaryDTO> getProvisionSummaryDTO(
      Long fromDate, Long toDate, List<BookStatus> statuses) {
    // Provision summaries reuse the filter machinery: the date range and statuses go into a filter
    // with orphans excluded.
    ExpenseBookFilterDTO expenseBookFilterDTO =
        ExpenseBookFilterDTO.builder()
            .createdFrom(fromDate)
            .createdTo(toDate)
            .includeOrphan(false)
            .statuses(statuses)
            .build();

    Session session = (Session) entityManager.getDelegate();

    try {
      // The query is generated for expense type SECURITY.
      String sql =
          CommonUtils.generateManpowerProvisionSummaryQuery(
              expenseBookFilterDTO, ExpenseType.SECURITY);
      Query query = session.createQuery(sql);
      CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);
      List<ProvisionSummaryDTO> summaryDTOList = query.getResultList();
      return summaryDTOList;
    } catch (Exception exception) {
      log.error(
          "Error in fetching security book summary data filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
    }
    return new ArrayList<>();
  }
}
