/*
 * Reads and updates fuel expense book data for billing. Filtered lists, counts, summaries, reports
 * and batch details come from HQL whose text and parameters CommonUtils derives from an
 * ExpenseBookFilterDTO. Batch tagging and payment status changes use native MySQL multi-table
 * UPDATEs over fuel_payment_detail, fuel_bill_detail, fuel_billing_term and fuel_batch_detail.
 * Every method unwraps the injected EntityManager into a Hibernate Session, and the class keeps no
 * other state. Error handling differs by method: filter reads log and return an empty list, zero
 * or null; associateFuelBillToBatch only logs; most updates rethrow ExpenseBillingException; and
 * the sequence and notification methods let exceptions propagate.
 */
package com.dortavik.expense.billing.dao.impl;

import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.dao.FuelBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.FuelNotificationDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBatchDetailDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBookLiteDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBookReportDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.Sequence;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBatchDetail;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelEventDetail;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class FuelBookDaoImpl implements FuelBookDao {

  /**
   * Container-injected EntityManager. Each method unwraps it through getDelegate to a Hibernate
   * Session so it can use Hibernate's Query API, native SQL and uniqueResult.
   */
  @PersistenceContext private EntityManager entityManager;

  /**
   * Counts matching rows with the count HQL that CommonUtils builds from the filter. Parameters
   * are bound through the same setter the data query uses, so count and data see the same
   * conditions. A failure is logged and reported as 0, which looks the same as no matches.
   */
  @Override
  public Long getFuelBookCountByFilter(final ExpenseBookFilterDTO expenseBookFilterDTO) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql = CommonUtils.generateFuelFilterCountQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setFuelQueryParametersByFilter(query, expenseBookFilterDTO);
      // uniqueResult expects exactly one row; the cast relies on the generated query selecting a
      // count, which HQL returns as Long.
      Long count = (Long) query.uniqueResult();
      return count;
    } catch (Exception exception) {
      log.error(
          "Error in fetching count of expense book filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
      return 0L;
    }
  }

  /**
   * Loads lite DTOs for the filter and marks each as due or not due against the current time. A
   * second query then attaches the fuel event status by tracking id. Any failure gives an empty
   * list.
   */
  @Override
  public List<FuelBookLiteDTO> getFuelBookByFilter(
      final ExpenseBookFilterDTO expenseBookFilterDTO, final Integer page, final Integer size) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql = CommonUtils.generateFuelFilterDataQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setFuelQueryParametersByFilter(query, expenseBookFilterDTO);
      // Paging applies only when both page and size are given. page is zero-based, so page 2 with
      // size 20 skips 40 rows and returns at most 20; otherwise every match is returned.
      if (page != null && size != null) {
        query.setMaxResults(size);
        query.setFirstResult(page * size);
      }
      List<FuelBookLiteDTO> fuelBookLiteDTOS = query.getResultList();

      // Indexes rows by fuel node tracking id so event rows can be matched back in one pass. If
      // two rows share an id, the later one replaces the earlier in the map and only it gets the
      // event status.
      Map<Long, FuelBookLiteDTO> fuelTrackingIdVsLiteDTO = new HashMap<>();
      fuelBookLiteDTOS.forEach(
          dto -> {
            // Rows without a due date get no due status. A due date earlier than now in epoch
            // millis becomes DUE: for example, due 1000 with now 2000. A due date equal to or
            // later than now becomes NOT_DUE.
            if (dto.getDueDate() != null) {
              if (dto.getDueDate() < DateTime.now().getMillis()) {
                dto.setDueStatus(
                    new DueStatus.DueStatusDTO(DueStatus.DUE, DueStatus.DUE.getDisplayName()));
              } else {
                dto.setDueStatus(
                    new DueStatus.DueStatusDTO(
                        DueStatus.NOT_DUE, DueStatus.NOT_DUE.getDisplayName()));
              }
            }
            if (dto.getFuelNodeTrackingId() != null) {
              fuelTrackingIdVsLiteDTO.put(dto.getFuelNodeTrackingId(), dto);
            }
          });
      // Skipped when no row has a tracking id, so the IN clause is never bound to an empty set.
      if (!fuelTrackingIdVsLiteDTO.isEmpty()) {
        Query eventQuery =
            session.createQuery(
                " SELECT new com.dortavik.expense.billing.dto.fuel.FuelBookLiteDTO( FED.fuelNodeTrackingId, FED.fuelingStatus ) "
                    + " FROM FuelEventDetail FED WHERE FED.fuelNodeTrackingId IN :fuelNodeTrackingId ");
        eventQuery.setParameter("fuelNodeTrackingId", fuelTrackingIdVsLiteDTO.keySet());
        List<FuelBookLiteDTO> eventDetails = eventQuery.getResultList();
        for (FuelBookLiteDTO eventDetail : eventDetails) {
          // Event rows come only for ids taken from the key set, so the lookup finds a DTO. The
          // projected DTO carries the event's fueling status, which is copied onto the book row.
          FuelBookLiteDTO dto = fuelTrackingIdVsLiteDTO.get(eventDetail.getFuelNodeTrackingId());
          dto.setFuelEventStatus(eventDetail.getFuelEventStatus());
        }
      }
      return fuelBookLiteDTOS;
    } catch (Exception exception) {
      log.error(
          "Error while fetching fuel book data filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
      return new ArrayList<>();
    }
  }

  /**
   * Runs the summary HQL CommonUtils builds for the filter and returns its projected rows as they
   * come; errors are logged and give an empty list.
   */
  @Override
  public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql = CommonUtils.generateFuelFilterSummaryQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setFuelQueryParametersByFilter(query, expenseBookFilterDTO);
      List<ExpenseBookSummaryDTO> summaryDTOList = query.getResultList();
      return summaryDTOList;
    } catch (Exception exception) {
      log.error(
          "Error in fetching fuel book summary data filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
      return new ArrayList<>();
    }
  }

  /**
   * Returns the single batch detail projection for the filter. It returns null both when nothing
   * matches and when the query fails, including the case where uniqueResult throws because more
   * than one row matched.
   */
  @Override
  public FuelBatchDetailDTO showBatchDetailByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql = CommonUtils.generateFuelShowBatchQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setFuelQueryParametersByFilter(query, expenseBookFilterDTO);
      return (FuelBatchDetailDTO) query.uniqueResult();
    } catch (Exception exception) {
      log.error(
          "Error while showing fuel batch details filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
      return null;
    }
  }

  /**
   * Works in two steps: HQL from the filter selects the ids of the bills to tag, then a bulk
   * update points those bills at fuelBatchDetail. Failures in either step are logged and not
   * rethrown, so the caller sees a normal return.
   */
  @Override
  @Modifying
  public void associateFuelBillToBatch(
      ExpenseBookFilterDTO expenseBookFilterDTO, FuelBatchDetail fuelBatchDetail) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql = CommonUtils.generateFuelAssociateBatchQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setFuelQueryParametersByFilter(query, expenseBookFilterDTO);
      // The selected ids are bound directly into the update's IN clause; the update is issued
      // whatever the size of this list.
      List<Long> billIds = query.getResultList();

      sql = CommonUtils.generateBillUpdateQuery();
      query = session.createQuery(sql);
      query.setParameter("fuelBatchDetail", fuelBatchDetail)
          .setParameter("billIds", billIds);
      query.executeUpdate();
    } catch (Exception exception) {
      log.error(
          "Error while associating fuel bill details filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
    }
  }

  /**
   * Finds the payment ids of the named batch, then bulk-sets their status to toStatus. Returns
   * those ids to the caller; any failure is logged and rethrown as ExpenseBillingException
   * carrying the batch name.
   */
  @Override
  @Modifying
  public List<Long> changeFuelBillStatus(
      FuelBatchDetail fuelBatchDetail, BookStatus toStatus, Long paymentDate) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql = CommonUtils.generatePaymentDetailByBatchName();
      Query query = session.createQuery(sql);
      query.setParameter("batchName", fuelBatchDetail.getBatchName());
      List<Long> paymentIds = query.getResultList();
      // An empty or null id list is returned as it is, and no update is issued.
      if (CollectionUtils.isEmpty(paymentIds)) {
        return paymentIds;
      }
      sql = CommonUtils.generateBillChangeStatusQuery();
      query = session.createQuery(sql);
      query
          .setParameter("status", toStatus)
          .setParameter("paymentIds", paymentIds);
      // Only a PAID target writes the caller's paymentDate into toDay; every other status binds
      // null.
      if (BookStatus.PAID.equals(toStatus)) {
        query.setParameter("toDay", paymentDate);
      } else {
        query.setParameter("toDay", null);
      }
      query.executeUpdate();
      return paymentIds;
    } catch (Exception exception) {
      log.error(
          "Error while changing status of fuel bill details batchName: {} error: {}",
          fuelBatchDetail.getBatchName(),
          ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseBillingException(
          String.format("Error while changing status: %s", fuelBatchDetail.getBatchName()));
    }
  }

  /**
   * Builds a site-code-to-amount map for a batch from two-column rows. Column 0 is read as the
   * site code, and column 1 is converted to BigDecimal through its string form, so any numeric
   * type converts. A repeated site code keeps the last row's amount. Returns null on failure,
   * which differs from an empty map for a batch with no rows.
   */
  @Override
  public Map<String, BigDecimal> getSiteCodeVsAmount(final String batchName) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql = CommonUtils.createSiteCodeWithBillAmountQuery();
      Query query = session.createQuery(sql);
      query.setParameter("batchName", batchName);
      List<Object[]> siteAmounts = query.getResultList();
      Map<String, BigDecimal> siteVsAmount = new HashMap<>();
      for (Object[] siteAmount : siteAmounts) {
        String siteCode = siteAmount[0].toString();
        BigDecimal amount = new BigDecimal(siteAmount[1].toString());
        siteVsAmount.put(siteCode, amount);
      }
      return siteVsAmount;
    } catch (Exception exception) {
      log.error(
          "Error while getting site code vs amount batchName: {} error: {}",
          batchName,
          ExceptionUtils.getFullStackTrace(exception));
      return null;
    }
  }

  /**
   * Moves payment rows of the given sites from any of fromStatuses to toStatus, with optional
   * filters chosen by checkRejected and isManualApproved. Returns the affected row count the
   * database reports; failures are logged and rethrown.
   */
  @Override
  public Integer updateBillStatus(
      final List<String> siteCodes,
      final List<BookStatus> fromStatuses,
      final BookStatus toStatus,
      final Boolean checkRejected,
      final Boolean isManualApproved) {
    Session session = (Session) entityManager.getDelegate();
    try {
      StringBuilder updatePayment = generateStatusUpdateQuery(checkRejected, isManualApproved);
      // The SQL uses native MySQL multi-table UPDATE syntax, so enum parameters are bound as their
      // names rather than as mapped values.
      Query query = (Query) session.createNativeQuery(updatePayment.toString());
      addConstraints(query, siteCodes, fromStatuses, toStatus, checkRejected);
      return query.executeUpdate();
    } catch (Exception exception) {
      log.error(
          "Error while updating bill status site-codes: {} error: {}",
          siteCodes,
          ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseBillingException(
          String.format("Error while updating bill status for site-codes: %s", siteCodes));
    }
  }

  /**
   * Returns the fuel_payment_detail ids that updateBillStatus would match for the same sites,
   * statuses and flags, by reusing its SQL up to SET. Calling this first tells the caller which
   * payments the update will move.
   */
  @Override
  public List<Long> getProvisionPaymentIds(
      final List<String> siteCodes,
      final List<BookStatus> fromStatuses,
      final Boolean checkRejected,
      final Boolean isManualApproved) {
    Session session = (Session) entityManager.getDelegate();
    try {
      StringBuilder updatePayment = generateStatusUpdateQuery(checkRejected, isManualApproved);
      // Turn the update's join part into a select of the matching payment ids
      String selectQuery = updatePayment.substring(0, updatePayment.indexOf("SET"));
      // indexOf finds the first uppercase SET, so the join text built before it must never contain
      // that word. For example, " UPDATE fuel_payment_detail fpd INNER JOIN ..." becomes " select
      // fpd.id from  fuel_payment_detail fpd INNER JOIN ...".
      selectQuery = selectQuery.replace("UPDATE", "select fpd.id from ");
      Query query = (Query) session.createNativeQuery(selectQuery);
      // Only the parameters used in the join part are bound; toStatus and toDay lie after SET and
      // were cut off with it.
      query.setParameter("siteCodes", siteCodes);
      query.setParameter("fromStatuses", getAsString(fromStatuses));
      // checkRejected is unboxed here, so it must be non-null; the rejected parameter is bound
      // only when the join text contains it.
      if (checkRejected) {
        query.setParameter("rejected", FuelBillStatus.REJECTED.name());
      }
      // Native id columns may come back as any Number subtype, so each value is widened to Long
      // through Number.
      return ((List<Number>) query.getResultList()).stream().map(Number::longValue)
          .collect(Collectors.toList());
    } catch (Exception exception) {
      log.error(
          "Error while fetching provision bill status site-codes: {} error: {}",
          siteCodes,
          ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseBillingException(
          String.format("Error while fetching bill status for site-codes: %s", siteCodes));
    }
  }

  /**
   * Builds the shared native UPDATE in three parts: payments join their bills, filtered by payment
   * status and the optional flags; bills join their billing terms, restricted to the site codes;
   * and SET writes toStatus and toDay. Every filter sits in an ON clause, so only rows that pass
   * all join conditions are updated.
   */
  private StringBuilder generateStatusUpdateQuery(
      final Boolean checkRejected, final Boolean isManualApproved) {
    StringBuilder query =
        new StringBuilder(
            " UPDATE fuel_payment_detail fpd "
                + " INNER JOIN  fuel_bill_detail fbd ON fpd.fuel_bill_detail_id = fbd.id AND fpd.payment_status IN :fromStatuses ");
    // TRUE keeps bills with system_approved '0', FALSE keeps '1' or null, and null adds no
    // approval condition, so both kinds match.
    if (Boolean.TRUE.equals(isManualApproved)) {
      query.append(" AND  fbd.system_approved = '0' ");
    }
    if (Boolean.FALSE.equals(isManualApproved)) {
      query.append(" AND  ( fbd.system_approved = '1' || fbd.system_approved is null )");
    }
    // checkRejected must be non-null; when it is true, the bill's own status must differ from the
    // rejected value bound later.
    if (checkRejected) {
      query.append(" AND fbd.bill_status <> :rejected ");
    }
    query.append(
        " INNER JOIN  fuel_billing_term fbt ON fbd.fuel_billing_term_id = fbt.id"
            + " and fbt.site_code IN :siteCodes"
            + " SET fpd.payment_status = :toStatus , fpd.payment_date = :toDay");
    return query;
  }

  /**
   * Binds every parameter generateStatusUpdateQuery can emit, passing enums by name for the native
   * comparison. It must get the same checkRejected value that built the SQL, or the rejected
   * parameter is either missing or unknown.
   */
  private void addConstraints(
      final Query query,
      final List<String> siteCodes,
      final List<BookStatus> fromStatuses,
      final BookStatus toStatus,
      final Boolean checkRejected) {
    query.setParameter("siteCodes", siteCodes);
    query.setParameter("fromStatuses", getAsString(fromStatuses));
    query.setParameter("toStatus", toStatus.name());
    if (checkRejected) {
      query.setParameter("rejected", FuelBillStatus.REJECTED.name());
    }
    // Payments moved to PAID get the current epoch millis as their payment date; every other
    // target status binds null.
    if (BookStatus.PAID.equals(toStatus)) {
      query.setParameter("toDay", DateTime.now().getMillis());
    } else {
      query.setParameter("toDay", null);
    }
  }

  /**
   * First detaches every bill in the listed batches from its batch, whatever its site. Then it
   * runs the payment update, which is limited to the given sites and batches, sets the new status
   * and nulls the payment date. Errors are logged and rethrown.
   */
  @Override
  public Integer removeFromBatch(
      final List<String> siteCodes, final List<Long> batchIds, BookStatus status) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String updateBill =
          " UPDATE fuel_bill_detail fbd "
              + " INNER JOIN fuel_batch_detail fbc ON fbc.id = fbd.batch_detail_id and fbc.id IN :batchIds"
              + " SET fbd.batch_detail_id = null ";
      String updatePayment =
          " UPDATE fuel_payment_detail fpd "
              + " INNER JOIN  fuel_bill_detail fbd ON fpd.fuel_bill_detail_id = fbd.id "
              + " INNER JOIN  fuel_billing_term fbt ON fbd.fuel_billing_term_id = fbt.id and fbt.site_code IN :siteCodes "
              + " INNER JOIN fuel_batch_detail fbc ON fbc.id = fbd.batch_detail_id and fbc.id IN :batchIds"
              + " SET fpd.payment_status = :status, fpd.payment_date = null ";
      Query updateBillQuery = (Query) session.createNativeQuery(updateBill);
      updateBillQuery.setParameter("batchIds", batchIds);
      int count = updateBillQuery.executeUpdate();
      // When no bill was detached, that 0 is returned and the payment update is skipped; otherwise
      // the payment update's row count is returned.
      if (count < 1) {
        return count;
      }
      Query updatePaymentQuery = (Query) session.createNativeQuery(updatePayment);
      updatePaymentQuery.setParameter("siteCodes", siteCodes);
      updatePaymentQuery.setParameter("batchIds", batchIds);
      updatePaymentQuery.setParameter("status", status.name());
      return updatePaymentQuery.executeUpdate();
    } catch (Exception exception) {
      log.error(
          "Error while removing from batch site-codes: {} error: {}",
          siteCodes,
          ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseBillingException(
          String.format("Error while removing from batch, site-codes: %s", siteCodes));
    }
  }

  /**
   * Clears the batch link of every bill in the given batches, leaving payments untouched, and
   * returns the number of bills updated; errors are rethrown.
   */
  @Override
  public Integer removeFromBatch(final List<Long> batchIds) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String updateBill =
          " UPDATE fuel_bill_detail fbd "
              + " INNER JOIN fuel_batch_detail fbc ON fbc.id = fbd.batch_detail_id and fbc.id IN :batchIds"
              + " SET fbd.batch_detail_id = null ";
      Query updateBillQuery = (Query) session.createNativeQuery(updateBill);
      updateBillQuery.setParameter("batchIds", batchIds);
      return updateBillQuery.executeUpdate();
    } catch (Exception exception) {
      log.error(
          "Error while removing from batch batch-ids: {} error: {}",
          batchIds,
          ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseBillingException(
          String.format("Error while removing from batch, batch-ids: %s", batchIds));
    }
  }

  /**
   * Lists the distinct site codes of bills tagged to one batch, found through each bill's billing
   * term; a batch with no bills gives an empty list.
   */
  @Override
  public List<String> getSiteCodesFromBatch(final Long batchId) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql =
          " select distinct fbt.site_code from fuel_billing_term fbt"
              + " INNER JOIN fuel_bill_detail fbd on fbt.id = fbd.fuel_billing_term_id"
              + " INNER JOIN fuel_batch_detail fbc ON fbc.id = fbd.batch_detail_id and fbc.id = :batchId  ";
      Query query = (Query) session.createNativeQuery(sql);
      query.setParameter("batchId", batchId);
      List<String> siteCodes = query.getResultList();
      return siteCodes;
    } catch (Exception e) {
      log.error(
          "Error while getting site code from batchId: {}",
          batchId,
          ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(
          String.format("Error while getting site code from batchId:  %s", batchId));
    }
  }

  /**
   * For one batch and the given sites, collects the bill ids first, then unlinks those bills from
   * the batch and sets their payments to DATA_MISSING. Selecting ids up front lets both updates
   * find the same bills by id, even after batch_detail_id has been cleared. Returns the number of
   * distinct bills handled.
   */
  @Override
  public Integer unTagPaidBillsOnStatusChange(final Long batchId, final List<String> siteCodes) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String selectBillIdDM =
          " SELECT fbd.id FROM fuel_bill_detail fbd "
              + " INNER JOIN fuel_batch_detail fbc ON fbc.id = fbd.batch_detail_id and fbc.id = :batchId"
              + " INNER JOIN fuel_billing_term fbt ON fbt.id = fbd.fuel_billing_term_id"
              + " and fbt.site_code IN :siteCodes ";

      Query selectBillIdDMQuery = (Query) session.createNativeQuery(selectBillIdDM);
      selectBillIdDMQuery.setParameter("batchId", batchId);
      selectBillIdDMQuery.setParameter("siteCodes", siteCodes);
      List<Long> discardId = selectBillIdDMQuery.getResultList();
      // The set removes duplicate ids before they are bound into the IN lists and counted.
      Set<Long> billIds = new HashSet<>();
      if (CollectionUtils.isNotEmpty(discardId)) {
        billIds.addAll(discardId);
      }
      // With no matching bills, no update runs and 0 is returned.
      if (CollectionUtils.isNotEmpty(billIds)) {
        String updateBill =
            " UPDATE fuel_bill_detail fbd "
                + " SET fbd.batch_detail_id = null"
                + " WHERE fbd.id IN :billIds ";
        String updatePayment =
            "  UPDATE fuel_payment_detail fpd "
                + " INNER JOIN  fuel_bill_detail fbd ON fpd.fuel_bill_detail_id = fbd.id "
                + " SET fpd.payment_status = :toStatus "
                + " WHERE fbd.id IN :billIds ";
        Query updateBillQuery = (Query) session.createNativeQuery(updateBill);
        Query updatePaymentQuery = (Query) session.createNativeQuery(updatePayment);
        updateBillQuery.setParameter("billIds", billIds);
        updatePaymentQuery.setParameter("billIds", billIds);
        updatePaymentQuery.setParameter(
            "toStatus", BookStatus.DATA_MISSING.name());
        // The bill update runs first, but both updates select by id, so the order does not change
        // which rows they touch.
        updateBillQuery.executeUpdate();
        updatePaymentQuery.executeUpdate();
      }
      return billIds.size();
    } catch (Exception exception) {
      log.error(
          "Error while un tagging from billing term batchId: {}",
          batchId,
          ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseBillingException(
          String.format("Error while un tagging from billing term batchId: %s", batchId));
    }
  }

  /**
   * Finds the bills in one batch whose term is discarded or whose upload time falls outside the
   * term's window. It unlinks them from both term and batch, marks their payments DATA_MISSING and
   * returns the number of distinct bills.
   */
  @Override
  public Integer unTagPaidBillsOnStatusChange(Long batchId) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String selectBillIdDiscard =
          " SELECT fbd.id FROM fuel_bill_detail fbd "
              + " INNER JOIN fuel_batch_detail fbc ON fbc.id = fbd.batch_detail_id and fbc.id = :batchId"
              + " INNER JOIN fuel_billing_term fbt ON fbt.id = fbd.fuel_billing_term_id"
              + " and fbt.status = :termStatus ";
      // Example: with a term effective at 100 and expiring at 200, a bill uploaded at 250 is
      // selected, while uploads at 150, 100 or 200 are not.
      String selectBillIdExpiry =
          " SELECT fbd.id FROM fuel_bill_detail fbd "
              + " INNER JOIN fuel_batch_detail fbc ON fbc.id = fbd.batch_detail_id and fbc.id = :batchId"
              + " INNER JOIN fuel_billing_term fbt ON fbt.id = fbd.fuel_billing_term_id"
              + " and ( fbt.effective_date > fbd.bill_upload_timestamp or fbt.expiry_date < fbd.bill_upload_timestamp )  ";

      Query selectBillIdDiscardQuery = (Query) session.createNativeQuery(selectBillIdDiscard);
      Query selectBillIdExpiryQuery = (Query) session.createNativeQuery(selectBillIdExpiry);

      selectBillIdDiscardQuery.setParameter("batchId", batchId);
      selectBillIdDiscardQuery.setParameter(
          "termStatus", VendorContractStatus.DISCARDED.name());

      selectBillIdExpiryQuery.setParameter("batchId", batchId);

      List<Long> discardId = selectBillIdDiscardQuery.getResultList();
      List<Long> expiryId = selectBillIdExpiryQuery.getResultList();

      // A bill returned by both selects is counted and updated once.
      Set<Long> billIds = new HashSet<>();
      if (CollectionUtils.isNotEmpty(discardId)) {
        billIds.addAll(discardId);
      }
      if (CollectionUtils.isNotEmpty(expiryId)) {
        billIds.addAll(expiryId);
      }
      if (CollectionUtils.isNotEmpty(billIds)) {
        // Unlike the site-code variant, this also clears the bill's fuel_billing_term_id.
        String updateBill =
            " UPDATE fuel_bill_detail fbd "
                + " SET fbd.fuel_billing_term_id = null, fbd.batch_detail_id = null"
                + " WHERE fbd.id IN :billIds ";
        String updatePayment =
            "  UPDATE fuel_payment_detail fpd "
                + " INNER JOIN  fuel_bill_detail fbd ON fpd.fuel_bill_detail_id = fbd.id "
                + " SET fpd.payment_status = :toStatus "
                + " WHERE fbd.id IN :billIds ";
        Query updateBillQuery = (Query) session.createNativeQuery(updateBill);
        Query updatePaymentQuery = (Query) session.createNativeQuery(updatePayment);
        updateBillQuery.setParameter("billIds", billIds);
        updatePaymentQuery.setParameter("billIds", billIds);
        updatePaymentQuery.setParameter(
            "toStatus", BookStatus.DATA_MISSING.name());
        updateBillQuery.executeUpdate();
        updatePaymentQuery.executeUpdate();
      }
      return billIds.size();
    } catch (Exception exception) {
      log.error(
          "Error while un tagging from billing term batchId: {}",
          batchId,
          ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseBillingException(
          String.format("Error while un tagging from billing term batchId: %s", batchId));
    }
  }

  /**
   * Returns the stored counter for the entity type and key and saves it plus one.
   * PESSIMISTIC_WRITE makes the select lock an existing row, so concurrent transactions wait and
   * each gets a distinct value, provided the transaction stays open until the merge is flushed.
   * Example: a row holding 5 returns 5 and stores 6. There is no error handling.
   */
  @Override
  public int getAndUpdateNextSequence(String entityType, String entityKey) {
    int sequenceCount = 0;
    Session session = (Session) entityManager.getDelegate();
    Query query =
        session.createQuery(
            "from "
                + "Sequence s where s.entityType = :entityType and s.entityKey = :entityKey");
    query.setParameter("entityType", entityType);
    query.setParameter("entityKey", entityKey);
    query.setLockMode(LockModeType.PESSIMISTIC_WRITE);
    Sequence se = (Sequence) query.uniqueResult();
    // A missing row starts at 1, so the first call returns 1 and saves 2.
    if (se == null) {
      se = Sequence.builder().count(1).entityType(entityType).entityKey(entityKey).build();
    }
    sequenceCount = se.getCount();
    se.setCount(se.getCount() + 1);
    // merge inserts the newly built row or writes the locked one back.
    session.merge(se);
    return sequenceCount;
  }

  /**
   * Projects every bill in the named batch into notification rows by HQL path navigation through
   * its billing term, payment detail and batch. There is no error handling.
   */
  @Override
  public List<FuelNotificationDTO> getFuelBillForNotification(String batchName) {
    Session session = (Session) entityManager.getDelegate();
    Query query =
        session.createQuery(
            " SELECT new com.dortavik.expense.billing.dto.FuelNotificationDTO( FBD.code, FBD.fuelBillingTerm.siteCode, FBD.billNumber, FBD.noteType, "
                + "FBD.vehicleNumber, "
                + " FBD.fuelingTimestamp, FBD.fuelPaymentDetail.paymentDate, "
                + "FBD.fuelingQuantity, FBD.discountedAmount ) "
                + " FROM FuelBillDetail FBD WHERE FBD.fuelBatchDetail.batchName = :batchName");
    query.setParameter("batchName", batchName);
    return query.getResultList();
  }

  /**
   * Follows the same flow as getFuelBookByFilter without paging. Due status is stored as the enum
   * itself, and full FuelEventDetail entities are loaded by tracking id to copy their fueling
   * status, journey id and three quantities. Errors give an empty list.
   */
  @Override
  public List<FuelBookReportDTO> getFuelBookReportData(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql = CommonUtils.generateFuelBookReportQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setFuelQueryParametersByFilter(query, expenseBookFilterDTO);
      List<FuelBookReportDTO> fuelBookReportDTOS = query.getResultList();

      Map<Long, FuelBookReportDTO> fuelTrackingIdVsLiteDTO = new HashMap<>();
      fuelBookReportDTOS.forEach(
          dto -> {
            if (dto.getDueDate() != null) {
              if (dto.getDueDate() < DateTime.now().getMillis()) {
                dto.setDueStatus(DueStatus.DUE);
              } else {
                dto.setDueStatus(DueStatus.NOT_DUE);
              }
            }
            if (dto.getFuelNodeTrackingId() != null) {
              fuelTrackingIdVsLiteDTO.put(dto.getFuelNodeTrackingId(), dto);
            }
          });
      if (!fuelTrackingIdVsLiteDTO.isEmpty()) {
        Query eventQuery =
            session.createQuery(
                " SELECT FED "
                    + " FROM FuelEventDetail FED WHERE FED.fuelNodeTrackingId IN :fuelNodeTrackingId ");
        eventQuery.setParameter("fuelNodeTrackingId", fuelTrackingIdVsLiteDTO.keySet());
        List<FuelEventDetail> eventDetails = eventQuery.getResultList();
        // Each event row overwrites the fields of the DTO mapped to its tracking id, so several
        // events sharing an id leave the last one's values.
        for (FuelEventDetail eventDetail : eventDetails) {
          FuelBookReportDTO dto = fuelTrackingIdVsLiteDTO.get(eventDetail.getFuelNodeTrackingId());
          dto.setFuelingStatus(eventDetail.getFuelingStatus());
          dto.setJourneyId(eventDetail.getJourneyId());
          dto.setRecommendedFuelQuantity(eventDetail.getRecommendedFuelQuantity());
          dto.setRecommendedSoltronQuantity(eventDetail.getRecommendedSoltronQuantity());
          dto.setFuelDetectedPilotQuantity(eventDetail.getFuelDetectedPilotQuantity());
        }
      }
      return fuelBookReportDTOS;
    } catch (Exception exception) {
      log.error(
          "Error while fetching fuel book data filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
      return new ArrayList<>();
    }
  }

  /**
   * Puts the creation window and statuses into a filter that excludes orphans, so the shared
   * CommonUtils query builder and parameter setter can be reused; errors give an empty list.
   */
  @Override
  public List<ProvisionSummaryDTO> getProvisionSummaryDTO(
      Long fromDate, Long toDate, Collection<BookStatus> statuses) {
    ExpenseBookFilterDTO expenseBookFilterDTO =
        ExpenseBookFilterDTO.builder()
            .createdFrom(fromDate)
            .createdTo(toDate)
            .includeOrphan(false)
            .statuses(statuses)
            .build();
    Session session = (Session) entityManager.getDelegate();
    try {
      String sql = CommonUtils.generateFuelProvisionSummaryQuery(expenseBookFilterDTO);
      Query query = session.createQuery(sql);
      CommonUtils.setFuelQueryParametersByFilter(query, expenseBookFilterDTO);
      return query.getResultList();
    } catch (Exception exception) {
      log.error(
          "Error in fetching fuel book summary data filter: {} error: {}",
          expenseBookFilterDTO,
          ExceptionUtils.getFullStackTrace(exception));
      return new ArrayList<>();
    }
  }

  /**
   * Turns statuses into their enum names, keeping order and duplicates, for binding into native IN
   * lists; a null list throws.
   */
  public List<String> getAsString(List<BookStatus> fromStatuses) {
    return fromStatuses.stream().map(BookStatus::name).collect(Collectors.toList());
  }
}
