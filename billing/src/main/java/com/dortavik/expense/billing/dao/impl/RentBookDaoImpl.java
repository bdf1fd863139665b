/*
 * Runs rent book queries whose HQL text and parameter bindings come from CommonUtils helpers; each
 * public method pairs a generate call with setRentQueryParametersByFilter on the same filter. The
 * paged lite listing adds a second query that loads fixed and automated-adjustment charges for the
 * returned books. It folds those charges into per-book totals and sets a rent date. Queries are
 * untyped, so results are cast unchecked to the declared element types. Every public method
 * catches any exception, logs the filter with the full stack trace, and returns 0 or an empty
 * list.
 */
package com.dortavik.expense.billing.dao.impl;

import com.dortavik.expense.billing.dao.RentBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.RentBookLiteDTO;
import com.dortavik.expense.billing.entity.mysql.RentBook;
import com.dortavik.expense.billing.entity.mysql.RentBookCharge;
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
import org.springframework.stereotype.Service;

@Service
public class RentBookDaoImpl implements RentBookDao {

    private static final Logger log = LoggerFactory.getLogger(RentBookDaoImpl.class);

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Counts matching rent books by casting uniqueResult to Long. It returns 0L on any failure.
     */
    @Override
    public Long getRentBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
        Session session = (Session) entityManager.getDelegate();
        try {
            String sql = CommonUtils.generateRentFilterCountQuery(expenseBookFilterDTO);
            final Query query = session.createQuery(sql);
            CommonUtils.setRentQueryParametersByFilter(query, expenseBookFilterDTO);
            final Long count = (Long) query.uniqueResult();
            return count;
        } catch (Exception exception) {
            log.error("Error in fetching count of expense book filter: {} error: {}",expenseBookFilterDTO,  ExceptionUtils
                    .getFullStackTrace(exception));
            return 0L;
        }
    }

   /**
    * Pages the lite rows, zero-based with offset page * size, and only when both page and size are
    * set. It then loads charges for all returned books in one query rather than one query per
    * book.
    */
   @Override
    public List<RentBookLiteDTO> getRentBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
        Session session = (Session) entityManager.getDelegate();
        try {
            String sql = CommonUtils.generateRentFilterDataQuery(expenseBookFilterDTO);
            final Query query = session.createQuery(sql);
            CommonUtils.setRentQueryParametersByFilter(query, expenseBookFilterDTO);

            if (page != null && size != null) {
                query.setMaxResults(size);
                query.setFirstResult(page * size);
            }

            List<RentBookLiteDTO> rentBookLiteDTOS = query.getResultList();
            // The early return on no rows also keeps an empty id list from being bound to the IN
            // clause below.
            if(CollectionUtils.isEmpty(rentBookLiteDTOS)){
                return Collections.emptyList();
            }

            // Loads only fixed charges or charges whose type is AUTOMATED_ADJUSTMENT; the loop
            // below splits them with the same two tests.
            Query chargesQuery = session.createQuery(
                            "SELECT RBC FROM RentBookCharge RBC WHERE RBC.rentBook.id IN :rentBooks " +
                                    "AND ( RBC.isFixedCharge=1 OR RBC.chargeType = 'AUTOMATED_ADJUSTMENT')");

            chargesQuery.setParameter("rentBooks", rentBookLiteDTOS.stream().map(ExpenseBookLiteDTO::getExpenseBookId)
                    .collect(Collectors.toList()));

            List<RentBookCharge> rentBookCharges = chargesQuery.getResultList();

            // Groups charges by book id; computeIfAbsent creates each book's list on its first
            // charge.
            Map<Long, List<RentBookCharge>> bookIDVsCharges = new HashMap<>();

            if(CollectionUtils.isNotEmpty(rentBookCharges)){
                rentBookCharges.forEach(charge ->
                        bookIDVsCharges.computeIfAbsent(charge.getRentBook().getId(), list -> new ArrayList<>()).add(charge));
            }


            // Example: a book with fixed charges of 100 and 50 and an adjustment of -20 gets
            // fixedCharges 150 and autoAdjustment -20. A book with no charges gets zero for both.
            // A charge that is both fixed and an adjustment counts only as fixed, because the
            // fixed test runs first.
            for(RentBookLiteDTO liteDTO : rentBookLiteDTOS) {
                List<RentBookCharge> charges = bookIDVsCharges.get(liteDTO.getExpenseBookId());

                BigDecimal fixedCharge = BigDecimal.ZERO;
                BigDecimal autoAdjustment = BigDecimal.ZERO;
                if(CollectionUtils.isNotEmpty(charges)){
                    for(RentBookCharge charge : charges){
                        if(charge.getIsFixedCharge()){
                            fixedCharge = fixedCharge.add(charge.getChargeAmount());
                        }
                        else if (AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name().equals(charge.getChargeType())){
                            autoAdjustment = autoAdjustment.add(charge.getChargeAmount());
                        }
                    }
                }

                liteDTO.setAutoAdjustment(autoAdjustment);
                liteDTO.setFixedCharges(fixedCharge);
                // Rent date is the start-of-day instant for the row's daysId, as returned by
                // DurationUtils, in epoch milliseconds.
                liteDTO.setRentDate(DurationUtils.getStartOfDayFromDateId(liteDTO.getDaysId()).getMillis());
            }

            return rentBookLiteDTOS;
        } catch (Exception exception) {
            log.error("Error while fetching rent book data filter: {} error: {}",expenseBookFilterDTO,  ExceptionUtils
                    .getFullStackTrace(exception));
            return new ArrayList<>();
        }
    }

    /**
     * Returns full RentBook entities for the filter without paging or charge enrichment.
     */
    @Override
    public List<RentBook> getRentBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
        Session session = (Session) entityManager.getDelegate();
        try {
            String sql = CommonUtils.generateRentBookFilterQuery(expenseBookFilterDTO);
            final Query query = session.createQuery(sql);
            CommonUtils.setRentQueryParametersByFilter(query, expenseBookFilterDTO);
            return query.getResultList();
        } catch (Exception exception) {
            log.error("Error while fetching rent book data filter: {} error: {}",expenseBookFilterDTO,  ExceptionUtils
                    .getFullStackTrace(exception));
            return new ArrayList<>();
        }
    }

    /**
     * Runs the CommonUtils summary query; the row type comes from that query's select clause.
     */
    @Override
    public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(
            ExpenseBookFilterDTO expenseBookFilterDTO) {
        Session session = (Session) entityManager.getDelegate();
        try {
            String sql = CommonUtils.generateRentFilterSummaryQuery(expenseBookFilterDTO);
            final Query query = session.createQuery(sql);
            CommonUtils.setRentQueryParametersByFilter(query, expenseBookFilterDTO);
            final List<ExpenseBookSummaryDTO> summaryDTOList = query.getResultList();
            return summaryDTOList;
        } catch (Exception exception) {
            log.error("Error in fetching rent book summary data filter: {} error: {}",expenseBookFilterDTO,  ExceptionUtils
                    .getFullStackTrace(exception));
            return new ArrayList<>();
        }
    }

    /**
     * Returns the distinct contract codes among books matching the filter; it returns an empty
     * list on failure.
     */
    @Override
    public List<String> getDistinctContractCode(ExpenseBookFilterDTO filterDTO) {
        Session session = (Session) entityManager.getDelegate();
        try {
            String sql = CommonUtils.generateRentDistinctContractQuery(filterDTO);
            final Query query = session.createQuery(sql);
            CommonUtils.setRentQueryParametersByFilter(query, filterDTO);
            return query.getResultList();
        } catch (Exception exception) {
            log.error("Error while fetching rent book data filter: {} error: {}",filterDTO,  ExceptionUtils
                    .getFullStackTrace(exception));
            return new ArrayList<>();
        }
    }

    /**
     * Builds a filter from the dates, statuses and type, with includeOrphan set explicitly to
     * FALSE. The query text and bindings come from the CommonUtils provision helpers.
     */
    @Override
    public List<ProvisionSummaryDTO> getProvisionSummaryDTO(
            Long fromDate,
            Long toDate, List<BookStatus> statuses, ExpenseType expenseType) {
        ExpenseBookFilterDTO expenseBookFilterDTO = ExpenseBookFilterDTO.builder()
                .createdFrom(fromDate)
                .createdTo(toDate)
                .expenseType(expenseType)
                .includeOrphan(Boolean.FALSE)
                .statuses(statuses)
                .build();
        Session session = (Session) entityManager.getDelegate();
        try {
            String sql = CommonUtils.generateRentProvisionSummaryQuery(expenseBookFilterDTO);
            final Query query = session.createQuery(sql);
            CommonUtils.setRentQueryParametersByFilter(query, expenseBookFilterDTO);
            final List<ProvisionSummaryDTO> summaryDTOList = query.getResultList();
            return summaryDTOList;
        } catch (Exception exception) {
            log.error("Error in fetching rent book summary data filter: {} error: {}",expenseBookFilterDTO,  ExceptionUtils
                    .getFullStackTrace(exception));
            return new ArrayList<>();
        }
    }
}
