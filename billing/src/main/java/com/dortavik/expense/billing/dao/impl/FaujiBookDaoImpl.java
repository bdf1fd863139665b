/*
 * Reads fauji expense books for filter screens and provision reports, using HQL strings that
 * CommonUtils builds from an ExpenseBookFilterDTO. CommonUtils also binds that same filter's
 * parameters onto each query. Each method unwraps the Hibernate Session behind the injected
 * EntityManager and runs its query; the paged lookup runs a second query for charges. On any
 * exception a method logs the filter with the full stack trace and returns 0 or an empty list
 * instead of throwing.
 */
package com.dortavik.expense.billing.dao.impl;

import com.dortavik.expense.billing.dao.FaujiBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBookCharge;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;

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
public class FaujiBookDaoImpl implements FaujiBookDao {

	private static final Logger log = LoggerFactory.getLogger(FaujiBookDaoImpl.class);

	/**
	 * Injected JPA entity manager; every method unwraps it to a Hibernate Session to call
	 * createQuery and uniqueResult.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Returns the single Long produced by the generated count query. A failure while building,
	 * binding or running it yields 0, so callers cannot tell an error from no matches.
	 */
	@Override
	public Long getFaujiBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
		Session session = (Session) entityManager.getDelegate();
		Long count;

		try {
			String sql = CommonUtils.generateFaujiFilterCountQuery(expenseBookFilterDTO);

			Query query = session.createQuery(sql);

			CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);

			count = (Long) query.uniqueResult();
		} catch (Exception exception) {
			log.error("Error in fetching count of expense book filter: {} error: {}", expenseBookFilterDTO,
					ExceptionUtils.getFullStackTrace(exception));
			count = 0l;
		}
		return count;
	}

	/**
	 * Returns the rows of the generated summary query as ExpenseBookSummaryDTO, whatever its
	 * select clause produces; any failure yields an empty list.
	 */
	@Override
	public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
		Session session = (Session) entityManager.getDelegate();

		List<ExpenseBookSummaryDTO> summaryDTOList;
		try {
			String sql = CommonUtils.generateFaujiFilterSummaryQuery(expenseBookFilterDTO);

			Query query = session.createQuery(sql);

			CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);

			summaryDTOList = query.getResultList();
		} catch (Exception exception) {
			log.error("Error in fetching fauji book summary data filter: {} error: {}", expenseBookFilterDTO,
					ExceptionUtils.getFullStackTrace(exception));
			summaryDTOList = new ArrayList<>();
		}
		return summaryDTOList;
	}

	/**
	 * Returns one page of lite DTOs. The page number is zero-based, and paging applies only when
	 * both page and size are given; otherwise every matching row comes back.
	 */
	@Override
	public List<FaujiBookLiteDTO> getFaujiBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO, Integer page,
			Integer size) {
		Session session = (Session) entityManager.getDelegate();
		List<FaujiBookLiteDTO> faujiBookLiteDTOS;

		try {
			String sql = CommonUtils.generateFaujiFilterDataQuery(expenseBookFilterDTO);

			Query query = session.createQuery(sql);

			CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);

			if (page != null && size != null) {
				query.setMaxResults(size);
				// Example: page 2 with size 20 skips 40 rows and returns at most 20.
				query.setFirstResult(page * size);
			}

			faujiBookLiteDTOS = query.getResultList();
			// Returning early keeps the charge query's IN list from ever being empty; this list is
			// immutable, while the error path returns a new ArrayList.
			if (CollectionUtils.isEmpty(faujiBookLiteDTOS)) {
				return Collections.emptyList();
			}
			// DurationUtils turns each row's daysId into the epoch millis of the start of that
			// day.
			faujiBookLiteDTOS.forEach(faujiBookLiteDTO -> faujiBookLiteDTO
					.setDate(DurationUtils.getStartOfDayFromDateId(faujiBookLiteDTO.getDaysId()).getMillis()));

			// Loads the charges for every book on the page in one query, restricted to the two
			// kinds summed below.
			Query chargesQuery = session.createQuery("SELECT FBC FROM FaujiBookCharge FBC "
					+ "WHERE FBC.faujiBook.id IN :faujiBooks "
					+ "AND ( FBC.isFixedCharge=1 OR FBC.chargeType = 'AUTOMATED_ADJUSTMENT')");
			chargesQuery.setParameter("faujiBooks", faujiBookLiteDTOS.stream()
					.map(ExpenseBookLiteDTO::getExpenseBookId).collect(Collectors.toList()));

			List<FaujiBookCharge> faujiBookCharges = chargesQuery.getResultList();
			// Groups charges by book id so each DTO finds its own charges with a single map
			// lookup.
			Map<Long, List<FaujiBookCharge>> bookIDVsCharges = new HashMap<>();
			if (CollectionUtils.isNotEmpty(faujiBookCharges)) {
				faujiBookCharges.forEach(charge -> bookIDVsCharges
						.computeIfAbsent(charge.getFaujiBook().getId(), list -> new ArrayList<>()).add(charge));
			}
			// Books with no matching charge keep both totals at zero. A fixed charge counts only
			// toward fixedCharges, even if its type is AUTOMATED_ADJUSTMENT. Example: fixed 100,
			// fixed 50 and an automated adjustment of -20 give fixedCharges 150 and autoAdjustment
			// -20.
			for (FaujiBookLiteDTO liteDTO : faujiBookLiteDTOS) {
				List<FaujiBookCharge> charges = bookIDVsCharges.get(liteDTO.getExpenseBookId());
				BigDecimal fixedCharge = BigDecimal.ZERO;
				BigDecimal autoAdjustment = BigDecimal.ZERO;

				if (CollectionUtils.isNotEmpty(charges)) {
					for (FaujiBookCharge charge : charges) {
						if (charge.getIsFixedCharge()) {
							fixedCharge = fixedCharge.add(charge.getChargeAmount());
						} else if (AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name().equals(charge.getChargeType())) {
							autoAdjustment = autoAdjustment.add(charge.getChargeAmount());
						}
					}
				}
				liteDTO.setAutoAdjustment(autoAdjustment);
				liteDTO.setFixedCharges(fixedCharge);
			}
		} catch (Exception exception) {
			log.error("Error while fetching fauji book data filter: {} error: {}", expenseBookFilterDTO,
					ExceptionUtils.getFullStackTrace(exception));
			// A failure at any step, even after some DTOs were filled, discards the whole page.
			faujiBookLiteDTOS = new ArrayList<>();
		}

		return faujiBookLiteDTOS;
	}

	/**
	 * Builds its own filter from the creation-time range and statuses, with orphan books excluded,
	 * then runs the fauji provision summary query; errors yield an empty list.
	 */
	@Override
	public List<ProvisionSummaryDTO> getProvisionSummaryDTO(Long fromDate, Long toDate, List<BookStatus> statuses) {
		ExpenseBookFilterDTO expenseBookFilterDTO = ExpenseBookFilterDTO.builder().createdFrom(fromDate)
				.createdTo(toDate).includeOrphan(false).statuses(statuses).build();

		Session session = (Session) entityManager.getDelegate();

		List<ProvisionSummaryDTO> summaryDTOList;
		try {
			String sql = CommonUtils.generateFaujiProvisionSummaryQuery(expenseBookFilterDTO);

			Query query = session.createQuery(sql);

			CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);

			summaryDTOList = query.getResultList();
		} catch (Exception exception) {
			log.error("Error in fetching fauji book summary data filter: {} error: {}", expenseBookFilterDTO,
					ExceptionUtils.getFullStackTrace(exception));
			summaryDTOList = new ArrayList<>();
		}
		return summaryDTOList;
	}

}
