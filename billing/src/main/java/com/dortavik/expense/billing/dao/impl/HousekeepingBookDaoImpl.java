/*
 * Reads housekeeping expense books in several shapes: a count, full HousekeepingBook entities,
 * paged ManpowerBookLiteDTO rows, and summary and provision rows. Each query is an HQL string that
 * CommonUtils builds from an ExpenseBookFilterDTO, and CommonUtils binds its parameters from the
 * same filter. Every method works on the Hibernate Session behind the injected EntityManager. Any
 * exception is logged with its stack trace and becomes a 0 or empty-list result. The paged lookup
 * also sets each row's start-of-day date and sums its fixed charges and automated adjustments from
 * HousekeepingBookCharge rows fetched in one batch.
 */
package com.dortavik.expense.billing.dao.impl;

import com.dortavik.expense.billing.dao.HousekeepingBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.manpower.ManpowerBookLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBook;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBookCharge;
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
public class HousekeepingBookDaoImpl implements HousekeepingBookDao {

	private static final Logger log = LoggerFactory.getLogger(HousekeepingBookDaoImpl.class);

	/**
	 * Injected JPA entity manager, unwrapped per call into a Hibernate Session for createQuery and
	 * uniqueResult.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Counts matching books via the generated count query's single Long result. Any failure yields
	 * 0, which looks the same as an empty match to the caller.
	 */
	@Override
	public Long getHousekeepingBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
		Session session = (Session) entityManager.getDelegate();
		Long count;

		try {
			String sql = CommonUtils.generateHousekeepingFilterCountQuery(expenseBookFilterDTO);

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
	 * Non-paged overload that returns HousekeepingBook entities for every matching row instead of
	 * lite DTOs, built from its own generated query; errors yield an empty list.
	 */
	@Override
	public List<HousekeepingBook> getHousekeepingBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
		Session session = (Session) entityManager.getDelegate();
		List<HousekeepingBook> housekeepingBooks;

		try {
			String sql = CommonUtils.generateHousekeepingBookFilterQuery(expenseBookFilterDTO);

			Query query = session.createQuery(sql);

			CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);

			housekeepingBooks = query.getResultList();
		} catch (Exception exception) {
			log.error("Error while fetching rent book data filter: {} error: {}", expenseBookFilterDTO,
					ExceptionUtils.getFullStackTrace(exception));
			housekeepingBooks = new ArrayList<>();
		}
		return housekeepingBooks;
	}

	/**
	 * Returns the generated housekeeping summary query's rows as ExpenseBookSummaryDTO, or an
	 * empty list if building, binding or running the query fails.
	 */
	@Override
	public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
		Session session = (Session) entityManager.getDelegate();

		List<ExpenseBookSummaryDTO> summaryDTOList;
		try {
			String sql = CommonUtils.generateHousekeepingFilterSummaryQuery(expenseBookFilterDTO);

			Query query = session.createQuery(sql);

			CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);

			summaryDTOList = query.getResultList();
		} catch (Exception exception) {
			log.error("Error in fetching hk book summary data filter: {} error: {}", expenseBookFilterDTO,
					ExceptionUtils.getFullStackTrace(exception));
			summaryDTOList = new ArrayList<>();
		}
		return summaryDTOList;
	}

	/**
	 * Paged overload returning lite DTOs enriched with a date and charge totals. Paging needs both
	 * page and size; if either is null, all matching rows are returned.
	 */
	@Override
	public List<ManpowerBookLiteDTO> getHousekeepingBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
			Integer page, Integer size) {
		Session session = (Session) entityManager.getDelegate();
		List<ManpowerBookLiteDTO> liteDTOList;

		try {
			String sql = CommonUtils.generateHousekeepingFilterDataQuery(expenseBookFilterDTO);

			Query query = session.createQuery(sql);

			CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);

			if (page != null && size != null) {
				query.setMaxResults(size);
				// The page number is zero-based. Example: page 0 with size 50 returns rows 0 to
				// 49, and page 1 starts at row 50.
				query.setFirstResult(page * size);
			}

			liteDTOList = query.getResultList();
			// Stopping here on no rows means the IN list bound below always holds at least one id;
			// the list returned here is immutable.
			if (CollectionUtils.isEmpty(liteDTOList)) {
				return Collections.emptyList();
			}
			// Each daysId becomes the epoch millis of that day's start, as computed by
			// DurationUtils.
			liteDTOList.forEach(liteDTO -> liteDTO
					.setDate(DurationUtils.getStartOfDayFromDateId(liteDTO.getDaysId()).getMillis()));

			// A single batch query fetches charges for all books on the page, keeping only the
			// fixed charges and automated adjustments that the loop below sums.
			Query chargesQuery = session.createQuery("SELECT SBC FROM HousekeepingBookCharge SBC "
					+ "WHERE SBC.housekeepingBook.id IN :housekeepingBooks "
					+ "AND ( SBC.isFixedCharge=1 OR SBC.chargeType = 'AUTOMATED_ADJUSTMENT')");
			chargesQuery.setParameter("housekeepingBooks", liteDTOList.stream()
					.map(ExpenseBookLiteDTO::getExpenseBookId).collect(Collectors.toList()));

			List<HousekeepingBookCharge> housekeepingBookCharges = chargesQuery.getResultList();
			// Charges are bucketed by their housekeeping book's id, and each bucket is created on
			// first use by computeIfAbsent.
			Map<Long, List<HousekeepingBookCharge>> bookIDVsCharges = new HashMap<>();
			if (CollectionUtils.isNotEmpty(housekeepingBookCharges)) {
				housekeepingBookCharges.forEach(charge -> bookIDVsCharges
						.computeIfAbsent(charge.getHousekeepingBook().getId(), list -> new ArrayList<>())
						.add(charge));
			}
			// Every DTO gets both totals, zero when it has no charges. The fixed-charge test runs
			// first, so a fixed charge never adds to autoAdjustment. Example: fixed 200 with
			// adjustments 30 and -10 give fixedCharges 200 and autoAdjustment 20.
			for (ManpowerBookLiteDTO liteDTO : liteDTOList) {
				List<HousekeepingBookCharge> charges = bookIDVsCharges.get(liteDTO.getExpenseBookId());
				BigDecimal fixedCharge = BigDecimal.ZERO;
				BigDecimal autoAdjustment = BigDecimal.ZERO;

				if (CollectionUtils.isNotEmpty(charges)) {
					for (HousekeepingBookCharge charge : charges) {
						if (charge.getIsFixedCharge()) {
							fixedCharge = fixedCharge.add(charge.getChargeAmount());
						} else if (AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name()
								.equals(charge.getChargeType())) {
							autoAdjustment = autoAdjustment.add(charge.getChargeAmount());
						}
					}
				}
				liteDTO.setAutoAdjustment(autoAdjustment);
				liteDTO.setFixedCharges(fixedCharge);
			}
		} catch (Exception exception) {
			log.error("Error while fetching housekeeping book data filter: {} error: {}", expenseBookFilterDTO,
					ExceptionUtils.getFullStackTrace(exception));
			// Any exception, including one raised mid-enrichment, replaces the whole page with an
			// empty list.
			liteDTOList = new ArrayList<>();
		}
		return liteDTOList;
	}

	/**
	 * Builds a filter from the creation-time range and statuses that excludes orphan books. It
	 * runs the provision summary query and returns an empty list on error.
	 */
	@Override
	public List<ProvisionSummaryDTO> getProvisionSummaryDTO(Long fromDate, Long toDate, List<BookStatus> statuses) {
		ExpenseBookFilterDTO expenseBookFilterDTO = ExpenseBookFilterDTO.builder().createdFrom(fromDate)
				.createdTo(toDate).includeOrphan(false).statuses(statuses).build();

		Session session = (Session) entityManager.getDelegate();

		List<ProvisionSummaryDTO> summaryDTOList;
		try {
			// Uses the shared manpower provision query generator, with ExpenseType.HOUSEKEEPING
			// choosing the housekeeping variant.
			String sql = CommonUtils.generateManpowerProvisionSummaryQuery(expenseBookFilterDTO,
					ExpenseType.HOUSEKEEPING);

			Query query = session.createQuery(sql);

			CommonUtils.setCommonQueryParametersByFilter(query, expenseBookFilterDTO);

			summaryDTOList = query.getResultList();
		} catch (Exception exception) {
			log.error("Error in fetching hk book summary data filter: {} error: {}", expenseBookFilterDTO,
					ExceptionUtils.getFullStackTrace(exception));
			summaryDTOList = new ArrayList<>();
		}
		return summaryDTOList;
	}

}
