/*
 * Builds and runs HQL queries over partner expense books, choosing the entity from the filter's
 * expense type, so one filter drives counts, paged rows, per-status summaries and per-OU provision
 * totals. Each public method first builds the query text with the StringBuilder overload of
 * setPartnerQueryParametersByFilter and then binds values with the Query overload. The two
 * overloads test the same conditions, so each named parameter in the text gets a value and none is
 * bound without its clause. The entity manager's delegate is cast to a Hibernate Session for typed
 * queries. Every public method catches any exception, logs the filter with the full stack trace,
 * and returns 0 or an empty list instead of throwing.
 */
package com.dortavik.expense.billing.dao.impl;

import com.dortavik.expense.billing.dao.PartnerBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class PartnerBookDaoImpl implements PartnerBookDao {

	private static final Logger log = LoggerFactory.getLogger(PartnerBookDaoImpl.class);

	@PersistenceContext
	private EntityManager entityManager;


	/**
	 * Shares the WHERE builder with the data query, so the count matches the rows
	 * getPartnerBookByFilter returns when it is called without paging.
	 */
	private String generatePartnerBookFilterCountQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
		StringBuilder query = new StringBuilder();
		query.append(String.format(" SELECT COUNT(PB) FROM %s PB ", this.getEntity(expenseBookFilterDTO.getExpenseType())));
		this.setPartnerQueryParametersByFilter(expenseBookFilterDTO, query);
		return query.toString();
	}

	private String generatePartnerBookFilterQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
		StringBuilder query = new StringBuilder();
		query.append(String.format(" SELECT PB FROM %s PB ", this.getEntity(expenseBookFilterDTO.getExpenseType())));
		this.setPartnerQueryParametersByFilter(expenseBookFilterDTO, query);
		return query.toString();
	}

	/**
	 * Appends WHERE clauses: the active flag is always required, and each other clause is added
	 * only when its filter field is set. The parameter names written here must match those bound
	 * in the Query overload below.
	 */
	private void setPartnerQueryParametersByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
			StringBuilder query) {
		// Every fragment starts and ends with a space so appended clauses never run together.
		query.append(" WHERE PB.isActive=1  ");
		// A date range needs both ends; if either is null, no time restriction is applied at all.
		// BETWEEN includes both bounds.
		if (expenseBookFilterDTO.getCreatedFrom() != null && expenseBookFilterDTO.getCreatedTo() != null) {
			query.append(" AND PB.bookTimestamp between :from and :to ");
		}
		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes())) {
			query.append(" AND PB.code IN :bookCodes ");
		}
		// BooleanUtils.isTrue treats null as false, so orphans are excluded unless includeOrphan
		// is explicitly true.
		if(!BooleanUtils.isTrue(expenseBookFilterDTO.getIncludeOrphan())){
			query.append(" AND PB.isOrphan=0 ");
		}
		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses())) {
			query.append(" AND PB.status IN :statuses ");
		}
		if (StringUtils.isNotEmpty(expenseBookFilterDTO.getOuCode())) {
			// Path expressions through runSheet, partnerBillingTerm and consignmentDetails make
			// Hibernate join those associations implicitly as inner joins. Books lacking that
			// association therefore drop out whenever one of these filters is set.
			query.append(" AND PB.runSheet.ouCode = :ouCode ");
		}
		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getSiteCodes())) {
			query.append(" AND PB.partnerBillingTerm.siteCode in :siteCodes ");
		}
		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getVendorCodes())) {
			query.append(" AND PB.runSheet.vendorCode in :vendorCodes ");
		}
		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getPartnerServiceTypes())) {
			query.append(" AND PB.runSheet.partnerServiceType in :partnerServiceType ");
		}
		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getCnotes())) {
			query.append(" AND PB.consignmentDetails.cnote in :cnote ");
		}
		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getRunSheetCodes())) {
			query.append(" AND PB.runSheet.code in :runSheetCode ");
		}



	}

	/**
	 * Binds values for the clauses added by the StringBuilder overload, using identical
	 * conditions. The orphan clause is a literal and needs no binding. Empty collections are
	 * skipped both here and in the text, so an IN with an empty list is never produced.
	 */
	private void setPartnerQueryParametersByFilter(Query query,
			ExpenseBookFilterDTO expenseBookFilterDTO) {
		if (expenseBookFilterDTO.getCreatedFrom() != null && expenseBookFilterDTO.getCreatedTo() != null) {
			query.setParameter("from", expenseBookFilterDTO.getCreatedFrom());
			query.setParameter("to", expenseBookFilterDTO.getCreatedTo());
		}

		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes())) {
			query.setParameter("bookCodes", expenseBookFilterDTO.getExpenseBookCodes());
		}

		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses())) {
			query.setParameter("statuses", expenseBookFilterDTO.getStatuses());
		}

		if (StringUtils.isNotEmpty(expenseBookFilterDTO.getOuCode())) {
			query.setParameter("ouCode", expenseBookFilterDTO.getOuCode());
		}

		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getSiteCodes())) {
			query.setParameter("siteCodes", expenseBookFilterDTO.getSiteCodes());
		}

		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getVendorCodes())) {
			query.setParameter("vendorCodes", expenseBookFilterDTO.getVendorCodes());
		}

		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getPartnerServiceTypes())) {
			query.setParameter("partnerServiceType", expenseBookFilterDTO.getPartnerServiceTypes());
		}
		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getCnotes())) {
			query.setParameter("cnote", expenseBookFilterDTO.getCnotes());
		}
		if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getRunSheetCodes())) {
			query.setParameter("runSheetCode", expenseBookFilterDTO.getRunSheetCodes());
		}

	}

	/**
	 * Uses a constructor expression to build one ExpenseBookSummaryDTO per status, holding the
	 * summed charges and the count. GROUP BY is appended after the WHERE clauses, so it must come
	 * last. Example: books of status A with charges 10 and 5 and one of status B with charge 7
	 * give (A, 15, 2) and (B, 7, 1).
	 */
	private String generateRetailPartnerFilterSummaryQuery(
			ExpenseBookFilterDTO expenseBookFilterDTO) {

		StringBuilder query = new StringBuilder();
		query.append(String
				.format(" SELECT new com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO( PB.status, SUM( PB.totalCharges ), COUNT(PB) )  FROM %s PB ",
						this.getEntity(expenseBookFilterDTO.getExpenseType())));
		this.setPartnerQueryParametersByFilter(expenseBookFilterDTO, query);
		query.append(" GROUP BY PB.status");
		return query.toString();
	}

	/**
	 * Same filtering, but totals charges per run-sheet OU code. Example: two matching books in one
	 * OU with charges 4 and 6 give a single row with a total of 10.
	 */
	private String generateRetailPartnerProvisionSummaryQuery(
			ExpenseBookFilterDTO expenseBookFilterDTO) {

		StringBuilder query = new StringBuilder();
		query.append(String
				.format(" SELECT new com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO( PB.runSheet.ouCode, SUM( PB.totalCharges ))  FROM %s PB ",
						this.getEntity(expenseBookFilterDTO.getExpenseType())));
		this.setPartnerQueryParametersByFilter(expenseBookFilterDTO, query);
		query.append(" GROUP BY PB.runSheet.ouCode");
		return query.toString();
	}

	/**
	 * Returns the number of matching books. On failure it logs and returns 0L, the same value as
	 * an empty match.
	 */
	@Override
	public Long getPartnerBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
		Session session = (Session) entityManager.getDelegate();
		try {
			String sql = generatePartnerBookFilterCountQuery(expenseBookFilterDTO);
			final Query<Long> query = session.createQuery(sql, Long.class);
			this.setPartnerQueryParametersByFilter(query, expenseBookFilterDTO);
			return query.uniqueResult();
		} catch (Exception exception) {
			log.error("Error in fetching count of expense book filter: {} error: {}",expenseBookFilterDTO,  ExceptionUtils
					.getFullStackTrace(exception));
			return 0L;
		}
	}

	/**
	 * Maps the expense type to the HQL entity name placed in the FROM clause. Any other type
	 * throws UnsupportedOperationException, and a null type throws NullPointerException at the
	 * switch. Both are raised inside the callers' try blocks and end up as 0 or an empty list.
	 */
	private String getEntity(ExpenseType expenseType){
		switch (expenseType) {
			case BP:
				return "BusinessPartnerBook";
			case RP:
				return "RetailPartnerBook";
			default: throw new UnsupportedOperationException();
		}
	}

	/**
	 * Runs the per-status summary query; it returns an empty list on failure.
	 */
	@Override
	public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(
			ExpenseBookFilterDTO expenseBookFilterDTO) {
		Session session = (Session) entityManager.getDelegate();
		try {
			String sql = generateRetailPartnerFilterSummaryQuery(expenseBookFilterDTO);
			final Query<ExpenseBookSummaryDTO> query = session.createQuery(sql,ExpenseBookSummaryDTO.class);
			this.setPartnerQueryParametersByFilter(query, expenseBookFilterDTO);
			return query.getResultList();
		} catch (Exception exception) {
			log.error("Error in fetching partner book summary data filter: {} error: {}",expenseBookFilterDTO,  ExceptionUtils
					.getFullStackTrace(exception));
			return new ArrayList<>();
		}
	}

	/**
	 * Builds a filter from the dates, statuses and type only. includeOrphan is left null, so
	 * orphans are excluded, and the date range applies only when both bounds are non-null.
	 */
	@Override
	public List<ProvisionSummaryDTO> getProvisionSummaryDTO(
			Long fromDate,
			Long toDate, List<BookStatus> statuses, ExpenseType expenseType) {
		ExpenseBookFilterDTO expenseBookFilterDTO = ExpenseBookFilterDTO.builder()
				.createdFrom(fromDate)
				.createdTo(toDate)
				.statuses(statuses)
				.expenseType(expenseType)
				.build();
		Session session = (Session) entityManager.getDelegate();
		try {
			String sql = generateRetailPartnerProvisionSummaryQuery(expenseBookFilterDTO);
			final Query<ProvisionSummaryDTO> query = session.createQuery(sql,ProvisionSummaryDTO.class);
			this.setPartnerQueryParametersByFilter(query, expenseBookFilterDTO);
			return query.getResultList();
		} catch (Exception exception) {
			log.error("Error in fetching rent book summary data filter: {} error: {}",expenseBookFilterDTO,  ExceptionUtils
					.getFullStackTrace(exception));
			return new ArrayList<>();
		}
	}

	/**
	 * Paging applies only when both page and size are given, with page zero-based. Example: page 2
	 * and size 20 skip 40 rows and return at most 20. Otherwise all matches are returned.
	 */
	@Override
	public List<PartnerExpenseBook> getPartnerBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,  Integer page, Integer size) {
		Session session = (Session) entityManager.getDelegate();
		try {
			String sql = generatePartnerBookFilterQuery(expenseBookFilterDTO);
			final Query<PartnerExpenseBook> query = session.createQuery(sql, PartnerExpenseBook.class);
			this.setPartnerQueryParametersByFilter(query, expenseBookFilterDTO);
			if (page != null && size != null) {
				query.setMaxResults(size);
				query.setFirstResult(page * size);
			}
			return query.getResultList();
		} catch (Exception exception) {
			log.error("Error while fetching partner book data filter: {} error: {}",expenseBookFilterDTO,  ExceptionUtils
					.getFullStackTrace(exception));
			return new ArrayList<>();
		}
	}
}
