/*
 * Static helpers for an expense billing service. Most methods build HQL or native SQL strings for
 * rent, Fauji, security, housekeeping, fuel and partner books, and matching methods bind the named
 * parameters those strings contain onto a Hibernate Query. A string builder and its binder must be
 * called with the same ExpenseBookFilterDTO, because both append or bind a placeholder under the
 * same condition. Other helpers parse uploaded card-balance CSVs and import rows, compute fuel
 * discounts and incremental-slab rates, pick partner commercials, build change logs and entity
 * actions, and convert JSON with Jackson. The shared state is a lookup map of rent expense type
 * codes and one shared ObjectMapper, both set up in static initializers when the class loads.
 */
package com.dortavik.expense.billing.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.compass.vendorcontractapi.enums.ChargeBasis;
import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.WeightType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.compass.vendorcontractapi.exceptions.VendorContractException;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.rent.BookAdjustmentChargeDTO;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.CommercialSlab;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillDetail;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillingTerm;
import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingOuChargeMapping;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.ConsignmentVariable;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.helper.dto.EstimateComponentHelper;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialSlabDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingTermDTO;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EmailTemplateDTO;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.vms.dtos.SiteExpenseCardDetailsDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.vms.enums.SiteApplicability;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public class CommonUtils {

  /**
   * Private constructor so the class is never instantiated; every member is static.
   */
  private CommonUtils() {

  }
  private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);

  /**
   * Each call builds its own single-thread executor, submits the runnable and calls shutdown at
   * once. Shutdown lets the submitted task run to completion but accepts no new work, so the
   * thread ends when the task does. The returned Future is what waitAllFutures expects.
   */
  public static Future<?> runAsync(Runnable runnable) {
    Executors.newSingleThreadExecutor();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<?> future = executor.submit(runnable);
    executor.shutdown();
    return future;
  }

  private static final String syncLock = "lock";

  /**
   * Blocks on each future in list order until all have finished. A failure or interrupt in one
   * future is logged and swallowed, so waiting continues with the rest and the caller gets no
   * exception or result.
   */
  public static void waitAllFutures(List<Future<?>> futuresList) {
    for (Future<?> oneFuture : futuresList) {
      try {
        oneFuture.get();
      } catch (InterruptedException ignored) {
        log.info("Interrupted for future f: {}", oneFuture);
      } catch (Exception e) {
        log.warn("Error occurred in waiting for future : {}, exception - ", oneFuture, e);
      }
    }
  }

  public static String timestampToFormattedString(Long timestamp, String format) {
    // A null timestamp gives the placeholder "-" instead of a date.
    if (timestamp == null) {
      return "-";
    }
    // The epoch millis are moved to the DurationConstants.IST zone before the Joda pattern is
    // applied, so the text shows wall-clock time in that zone whatever the server default is.
    return new DateTime(timestamp).withZone(DurationConstants.IST).toString(format);
  }

  public static String getBearerTokenOfCurrentUser() {
    // Reads the token from UserContext.current(), so the calling thread must already have a user
    // context set.
    return "Bearer " + UserContext.current().getToken();
  }

  /**
   * Count query over fuel bills. Its joins and filters come from createFuelBookQueryByFilter, and
   * setFuelQueryParametersByFilter binds the placeholders that method adds.
   */
  public static String generateFuelFilterCountQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT COUNT(FBD) FROM FuelBillDetail FBD ");
    createFuelBookQueryByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  /**
   * Rent count query. Bind its placeholders with the Query overload of
   * setRentQueryParametersByFilter.
   */
  public static String generateRentFilterCountQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT COUNT(RB) FROM RentBook RB ");
    setRentQueryParametersByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  /**
   * Fauji count query. Every placeholder the Fauji filter can append (from, to, bookCodes,
   * statuses, ouCode, siteCodes, vendorCodes) is one that setCommonQueryParametersByFilter binds.
   */
  public static String generateFaujiFilterCountQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT COUNT(FB) FROM FaujiBook FB ");
    setFaujiQueryParametersByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  /**
   * Security and housekeeping books share the manpower filter and the FB alias. The two builders
   * differ only in the entity name.
   */
  public static String generateSecurityFilterCountQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT COUNT(FB) FROM SecurityBook FB ");
    setManpowerQueryParametersByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  public static String generateHousekeepingFilterCountQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT COUNT(FB) FROM HousekeepingBook FB ");
    setManpowerQueryParametersByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  /**
   * The constructor expression projects each row into RentBookLiteDTO. The order and types of the
   * selected paths must match a constructor of that DTO. Rows are sorted by book code.
   */
  public static String generateRentFilterDataQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.rent.RentBookLiteDTO( RB.id, RB.code, "
            + "RB.status,  RB.rentBillingVendorMapping.vendorCode,  RB.rentBillingVendorMapping"
            + ".rentBillingTerm.ouCode, RB.dateId, RB.totalCharges, RB.rentBillingVendorMapping"
            + ".rentBillingTerm.contractCode  )  FROM RentBook RB ");
    setRentQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" ORDER BY RB.code asc");
    return query.toString();
  }

  /**
   * Returns each contract code at most once among rent books that match the filter. No ORDER BY is
   * added, so the order of the codes is up to the database.
   */
  public static String generateRentDistinctContractQuery(ExpenseBookFilterDTO filterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT DISTINCT RB.rentBillingVendorMapping.rentBillingTerm.contractCode FROM RentBook"
            + " RB ");
    setRentQueryParametersByFilter(filterDTO, query);
    return query.toString();
  }


  /**
   * Same projection pattern as the rent data query, but into FaujiBookLiteDTO. It also carries
   * attendance, and the OU code is read directly from the OU mapping.
   */
  public static String generateFaujiFilterDataQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.fauji.FaujiBookLiteDTO( FB.id, FB.code, "
            + "FB.status,  FB.faujiBillingOuMapping.ouCode,  FB.faujiBillingOuMapping"
            + ".faujiBillingTerm.vendorCode, FB.dateId, FB.totalCharges, FB.faujiBillingOuMapping"
            + ".faujiBillingTerm.contractCode, FB.attendance  )  FROM FaujiBook FB ");
    setFaujiQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" ORDER BY FB.code asc");
    return query.toString();
  }

  /**
   * Projects security books into ManpowerBookLiteDTO, ending with the mapping's chargeType. The
   * housekeeping builder uses the same projection, so a constructor change affects both.
   */
  public static String generateSecurityFilterDataQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.manpower.ManpowerBookLiteDTO( FB.id, FB.code, "
            + "FB.status,  FB.manpowerBillingOuChargeMapping.ouCode,  FB"
            + ".manpowerBillingOuChargeMapping"
            + ".manpowerBillingTerm.vendorCode, FB.dateId, FB.totalCharges, FB"
            + ".manpowerBillingOuChargeMapping.manpowerBillingTerm.contractCode, FB.attendance , "
            + "FB.manpowerBillingOuChargeMapping.chargeType)"
            + "  FROM SecurityBook FB ");
    setManpowerQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" ORDER BY FB.code asc");
    return query.toString();
  }

  public static String generateHousekeepingFilterDataQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.manpower.ManpowerBookLiteDTO( FB.id, FB.code, "
            + "FB.status,  FB.manpowerBillingOuChargeMapping.ouCode,  FB"
            + ".manpowerBillingOuChargeMapping"
            + ".manpowerBillingTerm.vendorCode, FB.dateId, FB.totalCharges, FB"
            + ".manpowerBillingOuChargeMapping.manpowerBillingTerm.contractCode, FB.attendance , "
            + "FB.manpowerBillingOuChargeMapping.chargeType)"
            + "  FROM HousekeepingBook FB ");
    setManpowerQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" ORDER BY FB.code asc");
    return query.toString();
  }

  /**
   * COALESCE turns a missing vendor code, pump type or batch name into an empty string. That
   * matters when createFuelBookQueryByFilter chose LEFT JOINs and a bill has no term or no batch,
   * because those joined columns are then null.
   */
  public static String generateFuelFilterDataQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.fuel.FuelBookLiteDTO( FBD.id, FBD.code,  "
            + "COALESCE( FBT.vendorCode, ''), FBD.siteCode, COALESCE( FBT.pumpType, '') , FBD"
            + ".billStatus,  FBD.fuelingAmount, FBD.fuelPaymentDetail.paymentStatus, FBD"
            + ".fuelPaymentDetail.dueDate, FBD.fuelNodeTrackingId, COALESCE( FBC.batchName, ''), "
            + "FBD.fuelingTimestamp, FBD.billNumber, FBD.noteType )  "
            + "FROM FuelBillDetail FBD ");
    createFuelBookQueryByFilter(expenseBookFilterDTO, query);
    query.append(" ORDER BY FBD.code asc");
    return query.toString();
  }

  /**
   * One aggregate row: the number of matching bills and the sums of their fueling and discounted
   * amounts, limited to bills not yet in a batch.
   */
  public static String generateFuelShowBatchQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(" SELECT new com.dortavik.expense.billing.dto.fuel.FuelBatchDetailDTO(  "
        + "COUNT(FBD) , SUM( FBD.fuelingAmount), SUM( FBD.discountedAmount) ) "
        + " FROM FuelBillDetail FBD ");
    createFuelBookQueryByFilter(expenseBookFilterDTO, query);
    // createFuelBookQueryByFilter always ends inside a WHERE clause that starts with 1=1, so this
    // extra condition can safely begin with AND.
    query.append(" AND FBD.fuelBatchDetail is Null ");
    return query.toString();
  }

  /**
   * Selects only the ids of matching bills that have no joined batch row. These are the ids a
   * caller can pass as billIds to generateBillUpdateQuery.
   */
  public static String generateFuelAssociateBatchQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append("SELECT FBD.id FROM FuelBillDetail FBD ");
    createFuelBookQueryByFilter(expenseBookFilterDTO, query);
    query.append(" AND FBC is Null");
    return query.toString();
  }

  /**
   * Bulk HQL update that points every bill in :billIds at one batch. The caller binds
   * fuelBatchDetail and billIds.
   */
  public static String generateBillUpdateQuery() {
    StringBuilder query = new StringBuilder();
    query.append("Update FuelBillDetail FBD Set FBD.fuelBatchDetail = :fuelBatchDetail"
        + " WHERE FBD.id IN :billIds");
    return query.toString();
  }

  /**
   * Finds payment detail ids through the path from payment to bill to batch. The result feeds
   * :paymentIds in generateBillChangeStatusQuery.
   */
  public static String generatePaymentDetailByBatchName() {
    StringBuilder query = new StringBuilder();
    query.append(" SELECT FPD.id FROM FuelPaymentDetail FPD WHERE FPD.fuelBillDetail.fuelBatchDetail"
        + ".batchName = :batchName");
    return query.toString();
  }

  /**
   * Sets payment status and payment date together on the listed payment details. The caller binds
   * status, toDay and paymentIds.
   */
  public static String generateBillChangeStatusQuery() {
    StringBuilder query = new StringBuilder();
    query.append(" Update FuelPaymentDetail FPD Set FPD.paymentStatus = "
        + ":status, FPD.paymentDate = :toDay WHERE FPD.id IN :paymentIds ");
    return query.toString();
  }

  /**
   * Loads whole RentBook entities, not a projection, for callers that need to change them.
   */
  public static String generateRentBookFilterQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT RB FROM RentBook RB ");
    setRentQueryParametersByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  /**
   * One ExpenseBookSummaryDTO per status, holding the summed totalCharges and the book count for
   * that status.
   */
  public static String generateRentFilterSummaryQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO( RB.status, SUM( RB"
            + ".totalCharges ), COUNT(RB) )  "
            + "FROM RentBook RB ");
    setRentQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" GROUP BY RB.status");
    return query.toString();
  }

  /**
   * Provision totals per OU code of the rent term. The filter's WHERE clause comes before GROUP
   * BY, so it restricts rows before they are summed.
   */
  public static String generateRentProvisionSummaryQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO( RB.rentBillingVendorMapping"
            + ".rentBillingTerm.ouCode, SUM( RB"
            + ".totalCharges )) FROM RentBook RB ");
    setRentQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" GROUP BY RB.rentBillingVendorMapping.rentBillingTerm.ouCode");
    return query.toString();
  }
  /**
   * Fauji provision totals, grouped by the OU code on the Fauji OU mapping.
   */
  public static String generateFaujiProvisionSummaryQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO( FB.faujiBillingOuMapping"
            + ".ouCode, SUM( FB.totalCharges )) FROM FaujiBook FB ");
    setFaujiQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" GROUP BY FB.faujiBillingOuMapping.ouCode");
    return query.toString();
  }

  /**
   * Fuel provisions are keyed by the bill's site code and sum fueling amounts, not discounted
   * amounts.
   */
  public static String generateFuelProvisionSummaryQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO( FBD"
            + ".siteCode, SUM( FBD.fuelingAmount )) FROM FuelBillDetail FBD ");
    createFuelBookQueryByFilter(expenseBookFilterDTO, query);
    query.append(" GROUP BY FBD.siteCode");
    return query.toString();
  }

  public static String generateManpowerProvisionSummaryQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO, ExpenseType expenseType) {
    // Only HOUSEKEEPING selects HousekeepingBook. Every other expense type, and null, falls
    // through to SecurityBook.
    String bookName = ExpenseType.HOUSEKEEPING.equals(expenseType) ? "HousekeepingBook" :
        "SecurityBook";
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO( FB"
            + ".manpowerBillingOuChargeMapping.ouCode, SUM( FB"
            + ".totalCharges )) FROM "
            + bookName + " FB ");
    setManpowerQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" GROUP BY FB.manpowerBillingOuChargeMapping.ouCode");
    return query.toString();
  }

  /**
   * Loads whole FaujiBook entities matching the filter.
   */
  public static String generateFaujiBookFilterQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT FB FROM FaujiBook FB ");
    setFaujiQueryParametersByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  /**
   * Loads whole SecurityBook entities through the manpower filter.
   */
  public static String generateSecurityBookFilterQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT FB FROM SecurityBook FB ");
    setManpowerQueryParametersByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  /**
   * Loads whole HousekeepingBook entities through the manpower filter.
   */
  public static String generateHousekeepingBookFilterQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT FB FROM HousekeepingBook FB ");
    setManpowerQueryParametersByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  /**
   * Fauji status summary: charge total and count per book status.
   */
  public static String generateFaujiFilterSummaryQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO( FB.status, SUM( FB"
            + ".totalCharges ), COUNT(FB) )  "
            + "FROM FaujiBook FB ");
    setFaujiQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" GROUP BY FB.status");
    return query.toString();
  }

  /**
   * Security status summary: charge total and count per book status.
   */
  public static String generateSecurityFilterSummaryQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO( FB.status, SUM( FB"
            + ".totalCharges ), COUNT(FB) )  "
            + "FROM SecurityBook FB ");
    setManpowerQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" GROUP BY FB.status");
    return query.toString();
  }

  /**
   * Housekeeping status summary: charge total and count per book status.
   */
  public static String generateHousekeepingFilterSummaryQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO( FB.status, SUM( FB"
            + ".totalCharges ), COUNT(FB) )  "
            + "FROM HousekeepingBook FB ");
    setManpowerQueryParametersByFilter(expenseBookFilterDTO, query);
    query.append(" GROUP BY FB.status");
    return query.toString();
  }

  /**
   * Fuel summaries group by the payment status on the linked payment detail, not by bill status,
   * and sum the fueling amount.
   */
  public static String generateFuelFilterSummaryQuery(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO( FBD.fuelPaymentDetail.paymentStatus"
            + ", SUM( FBD.fuelingAmount ), COUNT(FBD) )"
            + "  FROM FuelBillDetail FBD ");
    createFuelBookQueryByFilter(expenseBookFilterDTO, query);
    query.append(" GROUP BY FBD.fuelPaymentDetail.paymentStatus ");
    return query.toString();
  }

  /**
   * Appends the batch and term joins, then a WHERE clause, to a query that already has "FROM
   * FuelBillDetail FBD". The batch, pump type, vendor and site filters sit in the ON clauses of
   * the joins, so each join is made INNER whenever one of its conditions is present. Under a LEFT
   * JOIN those conditions would only null out the joined row and would not drop any bills.
   */
  public static void createFuelBookQueryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, StringBuilder query) {
    if (StringUtils.isNotEmpty(expenseBookFilterDTO.getBatchName())) {
      // The batch name is matched in the ON clause of an inner join, so only bills in that batch
      // survive.
      query.append(" JOIN FuelBatchDetail FBC ON FBD.fuelBatchDetail = FBC ");
      query.append(" AND FBC.batchName = :batchName ");
    } else {
      query.append(" LEFT JOIN FuelBatchDetail FBC ON FBD.fuelBatchDetail = FBC ");
    }
    if (expenseBookFilterDTO.getPumpType() != null || CollectionUtils
        .isNotEmpty(expenseBookFilterDTO.getVendorCodes()) || CollectionUtils
        .isNotEmpty(expenseBookFilterDTO.getSiteCodes())) {
      // An INNER join is needed here because the pump type, vendor and site conditions below are
      // attached to this ON clause.
      query.append(" JOIN FuelBillingTerm FBT ON FBD.fuelBillingTerm = FBT ");
    } else {
      query.append(" LEFT JOIN FuelBillingTerm FBT ON FBD.fuelBillingTerm = FBT ");
    }
    // These AND clauses extend the ON clause of the term join just appended, so they must come
    // before the WHERE.
    if (expenseBookFilterDTO.getPumpType() != null) {
      query.append(" AND FBT.pumpType = :pumpType ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getVendorCodes())) {
      query.append(" AND FBT.vendorCode IN :vendorCodes ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getSiteCodes())) {
      query.append(" AND FBT.siteCode IN :siteCodes ");
    }
    // "1=1" gives every later condition a WHERE to attach to with a leading AND, whichever filters
    // are set.
    query.append(" WHERE 1=1 ");
    // The upload-time range applies only when both bounds are present. A single bound is ignored,
    // and the binder follows the same rule.
    if (expenseBookFilterDTO.getCreatedTo() != null && expenseBookFilterDTO.getCreatedFrom() != null) {
      query.append(" AND FBD.billUploadTimestamp BETWEEN :fromDate AND :toDate ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes())) {
      // The brackets keep the optional OR inside one condition. When showBillAndNotes is TRUE, a
      // value in bookCodes matches either the bill code or the bill number.
      query.append(" AND ( FBD.code IN :bookCodes ");
      if (Boolean.TRUE.equals(expenseBookFilterDTO.getShowBillAndNotes())) {
        query.append(" OR FBD.billNumber IN :bookCodes ");
      }
      query.append(" ) ");
    }
    if (expenseBookFilterDTO.getBillStatus() != null) {
      query.append(" AND FBD.billStatus = :billStatus ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses())) {
      query.append(" AND FBD.fuelPaymentDetail.paymentStatus IN :paymentStatuses ");
    }
    if (expenseBookFilterDTO.getDueDateFrom() != null && expenseBookFilterDTO.getDueDateTo() != null) {
      query.append(" AND FBD.fuelPaymentDetail.dueDate BETWEEN :fromDueDate AND :toDueDate ");
    }
    // isDue TRUE keeps bills whose due date is already past, compared against the current epoch
    // millis bound as :today.
    if (expenseBookFilterDTO.getDueStatus() != null && Boolean.TRUE
        .equals(expenseBookFilterDTO.getDueStatus().isDue())) {
      query.append(" AND FBD.fuelPaymentDetail.dueDate < :today ");
    }
    // isDue FALSE keeps bills due after now. When isDue is null, neither due-date clause is added.
    if (expenseBookFilterDTO.getDueStatus() != null && Boolean.FALSE
        .equals(expenseBookFilterDTO.getDueStatus().isDue())) {
      query.append(" AND FBD.fuelPaymentDetail.dueDate > :today ");
    }
    // Reference numbers match only rows that have a note type, and they are compared with
    // billNumber.
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getReferenceNumbers())) {
      query.append(" AND FBD.noteType IS NOT NULL AND FBD.billNumber IN :referenceNumbers ");
    }
  }

  /**
   * Mirrors createFuelBookQueryByFilter. Each parameter is set under exactly the condition that
   * made the builder append its placeholder, because setting a name the query lacks, or leaving
   * one out, makes the query unusable.
   */
  public static void setFuelQueryParametersByFilter(Query<? extends Object> query,
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    // The created range is bound as raw millis because the fuel filter compares it with
    // billUploadTimestamp, not with a day id.
    if (expenseBookFilterDTO.getCreatedTo() != null && expenseBookFilterDTO.getCreatedFrom() != null) {
      query.setParameter("toDate", expenseBookFilterDTO.getCreatedTo());
      query.setParameter("fromDate", expenseBookFilterDTO.getCreatedFrom());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes())) {
      query.setParameter("bookCodes", expenseBookFilterDTO.getExpenseBookCodes());
    }
    if (expenseBookFilterDTO.getBillStatus() != null) {
      query.setParameter("billStatus", expenseBookFilterDTO.getBillStatus());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses())) {
      query.setParameter("paymentStatuses", expenseBookFilterDTO.getStatuses());
    }
    if (expenseBookFilterDTO.getDueDateFrom() != null && expenseBookFilterDTO.getDueDateTo() != null) {
      query.setParameter("toDueDate", expenseBookFilterDTO.getDueDateTo());
      query.setParameter("fromDueDate", expenseBookFilterDTO.getDueDateFrom());
    }
    if (expenseBookFilterDTO.getDueStatus() != null && Boolean.TRUE
        .equals(expenseBookFilterDTO.getDueStatus().isDue())) {
      // "today" is taken at bind time as epoch millis. Both due-status branches bind the same
      // name, matching the one clause the builder adds.
      query.setParameter("today", DateTime.now().getMillis());
    }
    if (expenseBookFilterDTO.getDueStatus() != null && Boolean.FALSE
        .equals(expenseBookFilterDTO.getDueStatus().isDue())) {
      query.setParameter("today", DateTime.now().getMillis());
    }
    if (expenseBookFilterDTO.getPumpType() != null) {
      query.setParameter("pumpType", expenseBookFilterDTO.getPumpType());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getVendorCodes())) {
      query.setParameter("vendorCodes", expenseBookFilterDTO.getVendorCodes());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getSiteCodes())) {
      query.setParameter("siteCodes", expenseBookFilterDTO.getSiteCodes());
    }
    if (StringUtils.isNotEmpty(expenseBookFilterDTO.getBatchName())) {
      query.setParameter("batchName", expenseBookFilterDTO.getBatchName());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getReferenceNumbers())) {
      query.setParameter("referenceNumbers", expenseBookFilterDTO.getReferenceNumbers());
    }
  }

  public static void setRentQueryParametersByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
      StringBuilder query) {
    // Rent filters always require isActive=1, so no caller can see inactive books through these
    // queries.
    query.append(" WHERE RB.isActive=1  ");
    if (expenseBookFilterDTO.getCreatedFrom() != null
        && expenseBookFilterDTO.getCreatedTo() != null) {
      // dateId holds day numbers. The Query overload converts the millis bounds to day numbers
      // before binding them.
      query.append(" AND RB.dateId between :from and :to ");
    }
    if (expenseBookFilterDTO.getExpenseType() != null) {
      query.append(
          " AND RB.rentBillingVendorMapping.rentBillingTerm.expenseType = :expenseType ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes())) {
      query.append(" AND RB.code IN :bookCodes ");
    }
    // BooleanUtils.isTrue treats null as false, so orphan books are left out unless includeOrphan
    // is explicitly TRUE.
    if (!BooleanUtils.isTrue(expenseBookFilterDTO.getIncludeOrphan())) {
      query.append(" AND RB.isOrphan=0 ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses())) {
      query.append(" AND RB.status IN :statuses ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getVendorCodes())) {
      query.append(" AND RB.rentBillingVendorMapping.vendorCode IN :vendorCodes ");
    }
    if (StringUtils.isNotEmpty(expenseBookFilterDTO.getOuCode())) {
      query.append(" AND RB.rentBillingVendorMapping.rentBillingTerm.ouCode = :ouCode ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getContractCodes())) {
      query.append(
          " AND RB.rentBillingVendorMapping.rentBillingTerm.contractCode IN :contractCodes ");
    }
    if (expenseBookFilterDTO.getLineOfBusiness() != null) {
      query.append(
          " AND RB.rentBillingVendorMapping.rentBillingTerm.lineOfBusiness = :lineOfBusiness ");
    }
  }

  /**
   * Overload with the opposite argument order that binds what the StringBuilder overload appended.
   * Its parameter names must stay in step with that method.
   */
  public static void setRentQueryParametersByFilter(Query<? extends Object> query,
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    if (expenseBookFilterDTO.getCreatedFrom() != null
        && expenseBookFilterDTO.getCreatedTo() != null) {
      // Created timestamps are converted with DurationUtils.getDaysLocalEpoch so they compare with
      // the dateId column.
      query.setParameter("from",
          DurationUtils.getDaysLocalEpoch(expenseBookFilterDTO.getCreatedFrom()));
      query.setParameter("to", DurationUtils.getDaysLocalEpoch(expenseBookFilterDTO.getCreatedTo()));
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes())) {
      query.setParameter("bookCodes", expenseBookFilterDTO.getExpenseBookCodes());
    }
    if (expenseBookFilterDTO.getExpenseType() != null) {
      query.setParameter("expenseType", expenseBookFilterDTO.getExpenseType());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses())) {
      query.setParameter("statuses", expenseBookFilterDTO.getStatuses());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getVendorCodes())) {
      query.setParameter("vendorCodes", expenseBookFilterDTO.getVendorCodes());
    }
    if (StringUtils.isNotEmpty(expenseBookFilterDTO.getOuCode())) {
      query.setParameter("ouCode", expenseBookFilterDTO.getOuCode());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getContractCodes())) {
      query.setParameter("contractCodes", expenseBookFilterDTO.getContractCodes());
    }
    if (expenseBookFilterDTO.getLineOfBusiness() != null) {
      query.setParameter("lineOfBusiness", expenseBookFilterDTO.getLineOfBusiness());
    }
  }

  public static void setFaujiQueryParametersByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
      StringBuilder query) {
    // Fauji filter: active books only, with orphans left out unless includeOrphan is TRUE. Site
    // and vendor codes are read through the Fauji OU mapping.
    query.append(" WHERE FB.isActive=1  ");
    if (expenseBookFilterDTO.getCreatedFrom() != null
        && expenseBookFilterDTO.getCreatedTo() != null) {
      query.append(" AND FB.dateId between :from and :to ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes())) {
      query.append(" AND FB.code IN :bookCodes ");
    }
    if (!BooleanUtils.isTrue(expenseBookFilterDTO.getIncludeOrphan())) {
      query.append(" AND FB.isOrphan=0 ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses())) {
      query.append(" AND FB.status IN :statuses ");
    }
    if (StringUtils.isNotEmpty(expenseBookFilterDTO.getOuCode())) {
      query.append(" AND FB.faujiBillingOuMapping.ouCode = :ouCode ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getSiteCodes())) {
      query.append(" AND FB.faujiBillingOuMapping.siteCode in :siteCodes ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getVendorCodes())) {
      query.append(" AND FB.faujiBillingOuMapping.faujiBillingTerm.vendorCode in :vendorCodes ");
    }
  }

  public static void setManpowerQueryParametersByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
      StringBuilder query) {
    // Manpower filter, shared by security and housekeeping books. It matches the Fauji filter but
    // also supports a services list, compared with the mapping's chargeType.
    query.append(" WHERE FB.isActive=1  ");
    if (expenseBookFilterDTO.getCreatedFrom() != null
        && expenseBookFilterDTO.getCreatedTo() != null) {
      query.append(" AND FB.dateId between :from and :to ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes())) {
      query.append(" AND FB.code IN :bookCodes ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getServices())) {
      query.append(" AND FB.manpowerBillingOuChargeMapping.chargeType IN :services ");
    }
    if (!BooleanUtils.isTrue(expenseBookFilterDTO.getIncludeOrphan())) {
      query.append(" AND FB.isOrphan=0 ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses())) {
      query.append(" AND FB.status IN :statuses ");
    }
    if (StringUtils.isNotEmpty(expenseBookFilterDTO.getOuCode())) {
      query.append(" AND FB.manpowerBillingOuChargeMapping.ouCode = :ouCode ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getSiteCodes())) {
      query.append(" AND FB.manpowerBillingOuChargeMapping.siteCode in :siteCodes ");
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getVendorCodes())) {
      query
          .append(
              " AND FB.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode in :vendorCodes ");
    }
  }

  /**
   * Binder for the Fauji and manpower filters. It converts the created range to day numbers as the
   * rent binder does, and sets each name only when the matching filter field is set.
   */
  public static void setCommonQueryParametersByFilter(Query<?> query,
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    if (expenseBookFilterDTO.getCreatedFrom() != null
        && expenseBookFilterDTO.getCreatedTo() != null) {
      query.setParameter("from", DurationUtils.getDaysLocalEpoch(expenseBookFilterDTO.getCreatedFrom()));
      query.setParameter("to", DurationUtils.getDaysLocalEpoch(expenseBookFilterDTO.getCreatedTo()));
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getExpenseBookCodes())) {
      query.setParameter("bookCodes", expenseBookFilterDTO.getExpenseBookCodes());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getStatuses())) {
      query.setParameter("statuses", expenseBookFilterDTO.getStatuses());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getServices())) {
      query.setParameter("services", expenseBookFilterDTO.getServices());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getVendorCodes())) {
      query.setParameter("vendorCodes", expenseBookFilterDTO.getVendorCodes());
    }
    if (CollectionUtils.isNotEmpty(expenseBookFilterDTO.getSiteCodes())) {
      query.setParameter("siteCodes", expenseBookFilterDTO.getSiteCodes());
    }
    if (StringUtils.isNotEmpty(expenseBookFilterDTO.getOuCode())) {
      query.setParameter("ouCode", expenseBookFilterDTO.getOuCode());
    }
    if (expenseBookFilterDTO.getLineOfBusiness() != null) {
      query.setParameter("lineOfBusiness", expenseBookFilterDTO.getLineOfBusiness());
    }
  }


  /**
   * Returns one [siteCode, summed discountedAmount] row per site for a single batch. The caller
   * binds batchName.
   */
  public static String createSiteCodeWithBillAmountQuery(){
    StringBuilder query = new StringBuilder("SELECT FBD.fuelBillingTerm.siteCode, SUM(FBD"
        + ".discountedAmount) FROM FuelBillDetail FBD WHERE FBD.fuelBatchDetail.batchName = :batchName "
        + "GROUP BY FBD.fuelBillingTerm.siteCode");
    return query.toString();
  }

  /**
   * TRUE when the response is null or its list is null or empty. FALSE only when at least one card
   * detail came back.
   */
  public static Boolean isEmptyResponse(Response<List<SiteExpenseCardDetailsDTO>> response) {
    if (response != null && !CollectionUtils.isEmpty(response.getResponse())) {
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  public static String createSqlPattern(String pattern) {
    // Wraps the input in % for a LIKE "contains" match. Any % or _ inside the input keeps its LIKE
    // meaning.
    return "%" + pattern + "%";
  }

  public static String prefixZeros(Integer minLength, Integer number){
    // Builds a format such as "%05d" from minLength. For example, prefixZeros(5, 42) gives
    // "00042", while a number with more digits than minLength is printed in full.
    return String.format("%0" + minLength +"d", number);
  }

  /**
   * Returns a Long, String, Integer or BigDecimal parsed from the text. Bad numeric text throws
   * NumberFormatException, and any other target class gives null.
   */
  public static Serializable convertString(Class<?> clazz, String value) {
    if(clazz.equals(Long.class) || clazz.equals(long.class) ){
      return Long.valueOf(value);
    }
    else if(clazz.equals(String.class)){
      return value;
    }
    else if(clazz.equals(Integer.class) || clazz.equals(int.class))
    {
      return Integer.valueOf(value);
    }
    else if(clazz.equals(BigDecimal.class)){
      return new BigDecimal(value);
    }
    return null;
  }

  /**
   * Writes the header row from Constants.CARD_FILE_HEADERS, then one line per card number across
   * every site in the list.
   */
  public static String createCardDownloadCSV(List<SiteExpenseCardDetailsDTO> siteExpenseCardDetailsDTOS) {
    StringBuilder csvFile = new StringBuilder();
    createHeader(csvFile, Constants.CARD_FILE_HEADERS);
    createCSVFile(csvFile, siteExpenseCardDetailsDTOS);
    return csvFile.toString();
  }

  /**
   * Joins the headers with commas and ends with a newline, so ["a","b"] gives "a,b\n". An empty
   * array writes nothing.
   */
  public static void createHeader(StringBuilder csvFile, String[] headers){
    int size = headers.length;
    if(size < 1){
      return;
    }
    for (int i = 0; i < size-1; i++) {
      csvFile.append(headers[i]).append(",");
    }
    csvFile.append(headers[size-1]).append("\n");
  }

  /**
   * Writes a single header line of the template's column names. The trailing comma is removed only
   * when at least one column was written. getBytes uses the platform default charset.
   */
  public static byte[] createCSVFromImportTemplate(ImportTemplate template){
    StringBuilder csv = new StringBuilder();
    for (ImportTemplate.ImportColumn column : template.getColumns()) {
      csv.append(column.getName()).append(",");
    }
    if (csv.length() > 0) csv.deleteCharAt(csv.length()-1);
    csv.append("\n");
    return csv.toString().getBytes();
  }

  /**
   * Writes only the card number, one per line. Each DTO must carry fuel attributes with a card
   * list, since nothing here checks for null.
   */
  public static void createCSVFile(StringBuilder csvFile, List<SiteExpenseCardDetailsDTO> siteExpenseCardDetailsDTOS) {
    siteExpenseCardDetailsDTOS.forEach(dto -> dto.getFuelAttributesDTO().getCardDetails().forEach(card -> csvFile.append(card.getNumber()).append("\n")));
  }

  /**
   * Returns the bytes as an octet stream with a known length. The file name travels in the custom
   * Attachment-File-Name header, not in Content-Disposition.
   */
  public static ResponseEntity<byte[]> flushBytes(byte[] bytes, String downloadWithName){
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.add("Attachment-File-Name", downloadWithName);
    httpHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
    httpHeaders.setContentLength(bytes.length);
    return new ResponseEntity<>(bytes, httpHeaders, HttpStatus.OK);
  }

  /**
   * A null file is rejected at once. Any later failure, including validation errors from
   * validateAndConvert, is rethrown as an ExpenseBillingException that carries the original
   * message. The bytes are decoded with the platform default charset.
   */
  public static Map<String, BigDecimal> parseCardBalanceFile(MultipartFile file, Set<String> existingCards) {
    if(file == null){
      throw new ExpenseBillingException("cannot upload empty file");
    }
    try{
      String csvString = new String(file.getBytes());
      return validateAndConvert(csvString, Constants.CARD_FILE_HEADERS, existingCards);
    }
    catch (Exception e){
      log.error("error while parsing ");
      throw new ExpenseBillingException(String.format("cannot upload file, validation failed: %s", e.getMessage()));
    }
  }

  /**
   * Splits the text on "\n", so a trailing "\r" from CRLF files is removed by the trims applied to
   * each cell. Row 0 must be the header and at least one data row must follow. For example, the
   * line "ABCD1234EFGH,250.50" adds the key ABCD1234EFGH with the amount 250.50.
   */
  private static Map<String, BigDecimal> validateAndConvert(String csvString, String[] headers, Set<String> existingCards) {
    Map<String, BigDecimal> cardVsAmount = new HashMap<>();
    String[] rows = csvString.split("\n");
    if(rows.length <= 1){
      throw new ExpenseBillingException("cannot upload empty file.");
    }
    for(int i = 0; i < rows.length; i++){
      String cols[] = rows[i].split(",");
      validateRow(headers, cols, i);
      // The duplicate check runs before the put, so the second copy of a card number stops the
      // whole upload. The header cell is checked too but is never stored.
      if(cardVsAmount.containsKey(cols[0].trim())){
        throw new ExpenseBillingException("duplicate card number found.");
      }
      // Row 0 is the header and is only validated, never stored.
      if(i > 0) {
        cardVsAmount.put(cols[0].trim(), new BigDecimal(cols[1].trim()));
      }
    }
    // Runs after every row has parsed, so format errors are reported before unknown card numbers.
    checkCardExists(cardVsAmount.keySet(), existingCards);
    return cardVsAmount;
  }

  /**
   * Every row, the header included, must have exactly as many cells as there are headers. The row
   * number in messages is zero-based with the header at 0, so the first data row is reported as 1.
   */
  private static void validateRow(String[] headers, String[] cols, int rowNumber) {
    if(cols.length < headers.length){
      throw new ExpenseBillingException(String.format("column missing at row number: %s", rowNumber));
    }
    if(cols.length > headers.length){
      throw new ExpenseBillingException(String.format("extra column not expected at row number: %s", rowNumber));
    }
    if(rowNumber == 0) {
      for (int i = 0; i < headers.length; i++) {
        // Header cells are compared without regard to case, after trimming, and in the same order
        // as the expected headers.
        if(!headers[i].equalsIgnoreCase(cols[i].trim())){
          throw new ExpenseBillingException("columns sequence/name invalid.");
        }
      }
    }
    else{
      // The amount must be an unsigned decimal such as "12", ".5" or "12.50". Signs and exponents
      // are rejected.
      matchRegex("^(\\d*\\.)?\\d+$", cols[1].trim(), "amount");
      // A card number must be exactly 12 or exactly 16 characters, each an uppercase letter or a
      // digit.
      matchRegex("^([A-Z0-9]{12}|[A-Z0-9]{16})$", cols[0].trim(), "card-number");
    }
  }

  /**
   * Compiles the pattern on every call and needs the whole input to match, not just part of it.
   */
  public static void matchRegex(String regex, String input, String error) {
    Pattern decimal = Pattern.compile(regex);
    if(!decimal.matcher(input).matches()){
      throw new ExpenseBillingException(String.format("Invalid %s %s", error, input));
    }
  }

  /**
   * Fails on the first uploaded card that is missing from existingCards. The iteration order comes
   * from the HashMap key set.
   */
  private static void checkCardExists(Set<String> uploadCards, Set<String> existingCards) {
    for (String card : uploadCards) {
      if(!existingCards.contains(card)){
        throw new ExpenseBillingException(String.format("card number does not exists: %s", card));
      }
    }
  }

  /**
   * Parses the text in the formatter's zone, which is the JVM default unless the pattern carries a
   * zone, then returns the start of that day in DurationConstants.IST. If the two zones differ,
   * the result can fall on a neighbouring day.
   */
  public static Long createTimestampFromDate(String dateString, String format){
    DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
    DateTime date = formatter.parseDateTime(dateString).withZone(DurationConstants.IST);
    return date.withTimeAtStartOfDay().getMillis();
  }

  /**
   * Both ends are inclusive. A null argument throws NullPointerException on unboxing.
   */
  public static Boolean checkBetween(Long from, Long to, Long timestamp){
    if(timestamp >= from && timestamp <= to){
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Uses the first slab whose inclusive range from..to contains the fueling amount. With no slabs,
   * no match, or a basis other than the two handled, the discount is zero.
   */
  public static BigDecimal calculateDiscount(FuelBillingTerm fuelBillingTerm, FuelBillDetail fuelBillDetail, List<CommercialSlab> discountSlabs){
    BigDecimal discount = BigDecimal.ZERO;
    if(CollectionUtils.isEmpty(discountSlabs)){
      return discount;
    }
    CommercialSlab applicableSlab = null;
    for (CommercialSlab slab : discountSlabs){
      if( slab.getFrom().compareTo(fuelBillDetail.getFuelingAmount()) <= 0 &&
         slab.getTo().compareTo(fuelBillDetail.getFuelingAmount()) >= 0 ) {
        applicableSlab = slab;
        break;
      }
    }
    if(applicableSlab != null){
      switch (fuelBillingTerm.getDiscountBasis()){
        case PERCENTAGE:
          // PERCENTAGE: amount × value / 100. For example, 2000 at 2.5 gives 50.0. Dividing by 100
          // always ends, so the exact divide cannot throw.
          discount = fuelBillDetail.getFuelingAmount().multiply(applicableSlab.getValue()).divide(BigDecimal.valueOf(100));
          break;
        case RS_PER_LT:
          // RS_PER_LT: quantity × value, with a null quantity read as zero. For example, 40 litres
          // at 1.5 gives 60.0.
          discount = Optional.ofNullable(fuelBillDetail.getFuelingQuantity()).orElse(BigDecimal.ZERO).multiply(applicableSlab.getValue());
      }
    }
    return discount;
  }

  /**
   * Sorts sites into two caller-owned sets: a site with at least one card goes to present, any
   * other goes to notPresent. A requested site code that no DTO reported as present is then added
   * to notPresent as well.
   */
  public static void setSiteVsCard(List<SiteExpenseCardDetailsDTO> dtos, Set<String> present, Set<String> notPresent, List<String> siteCode) {
    for (SiteExpenseCardDetailsDTO dto : dtos){
      if(dto != null  && dto.getFuelAttributesDTO() != null
          && CollectionUtils.isNotEmpty(dto.getFuelAttributesDTO().getCardDetails())){
        present.add(dto.getSiteCode());
      }
      else {
        notPresent.add(dto.getSiteCode());
      }
    }
    siteCode.forEach( s -> {
      if(!present.contains(s)){
        notPresent.add(s);
      }
    });
  }

  /**
   * TRUE when every distinct child value is in parent, for example parent [a,b] and child [b,b].
   * An empty child is TRUE even when parent is empty, while a non-empty child against an empty
   * parent is FALSE.
   */
  public static Boolean compareList(List<String> parent, List<String> child) {
    Set<String> parentSet = new HashSet<>(parent);
    Set<String> childSet = new HashSet<>(child);
    if(CollectionUtils.isEmpty(childSet)){
      return Boolean.TRUE;
    }
    if(CollectionUtils.isEmpty(parentSet)){
      return Boolean.FALSE;
    }
    for (String c : childSet){
      if(!parentSet.contains(c)){
        return Boolean.FALSE;
      }
    }
    return Boolean.TRUE;
  }

  /**
   * Gives TRUE only when the target status is NOT_PAID or DISSOLVED, whatever the source status.
   * Every other pair gives FALSE, including NOT_PAID to INITIATED_PAYMENT and INITIATED_PAYMENT to
   * PAID.
   */
  public static Boolean isDataMissingCheck(BookStatus from, BookStatus to) {
    switch (to){
      case NOT_PAID:
      case DISSOLVED:
        return Boolean.TRUE;
      case INITIATED_PAYMENT:
        if(BookStatus.NOT_PAID.equals(from)){
          return Boolean.FALSE;
        }
        break;
      case PAID:
        if(BookStatus.INITIATED_PAYMENT.equals(from)){
          return Boolean.FALSE;
        }
        break;
      default:
        return Boolean.FALSE;
    }
    return Boolean.FALSE;
  }

  public static void validateAdjustmentChargePost(BigDecimal fixedCharge, BigDecimal totalCharge, BigDecimal adjustmentCharge,
      String bookCode, BookStatus bookStatus) {
    // The size of the adjustment may not exceed the fixed charge. With fixed 1000, an adjustment
    // of -1100 is rejected, while -1000 is allowed.
    if(fixedCharge.compareTo(adjustmentCharge.abs()) < 0){
      throw new ExpenseBillingException(String.format("Adjustment charge %s exceeds fixed charge %s for book %s",
          adjustmentCharge.toString(),
          fixedCharge.toString(),
          bookCode));
    }
    // The adjusted total may reach zero but not go below it. With total 500, an adjustment of -800
    // gives -300 and throws.
    if(BigDecimal.ZERO.compareTo(totalCharge.add(adjustmentCharge)) > 0){
      throw new ExpenseBillingException(String.format("Adjustment charge %s will make total charge %s negative for book %s",
          adjustmentCharge.toString(),
          totalCharge.toString(),
          bookCode));
    }
  }

  /**
   * Null becomes an empty string. Anything else uses its toString.
   */
  public static <T> String getAsStringOrEmptyString(T object){
    return Optional.ofNullable(object).map(Objects::toString).orElse("");
  }

  /**
   * The two book statuses treated as unbilled, returned as a fixed-size list.
   */
  public static List<BookStatus> unbilledStatus(){
    return Arrays.asList(BookStatus.READY_FOR_BILLING, BookStatus.DATA_MISSING);
  }

  /**
   * The key is the OU code, "_" and the charge type's toString. The other overload builds the same
   * text, so a map filled through one can be looked up through the other.
   */
  public static String createHash(ManpowerBillingOuChargeMapping manpowerBillingOuChargeMapping) {
    return manpowerBillingOuChargeMapping.getOuCode() + "_" + manpowerBillingOuChargeMapping.getChargeType();
  }

  public static String createHash(String ouCode, ManpowerChargeType chargeType) {
    return ouCode + "_" + chargeType;
  }

  /**
   * PER_MONTH gives the number of days in the month that holds dateId, for example 30 for a day in
   * April. Every other basis gives 1.
   */
  public static BigDecimal getFactorBasisDateAndCharge(int dateId, ChargeBasis chargeBasis) {
    if(ChargeBasis.PER_MONTH.equals(chargeBasis)){
      int monthDays = DurationUtils.getStartOfDayFromDateId(dateId).dayOfMonth().getMaximumValue();
      return new BigDecimal(monthDays);
    }
    return BigDecimal.ONE;
  }

  public static BillingAddressDetailDTO createBillingDetailDTO(
      VendorSettingDTO vendorSettingDTO1,
      String bookCode,
      String vendorCode,
      String siteCode,
      String vendorStateCode) {
    BillingAddressDetailDTO billingAddressDetailDTO = new BillingAddressDetailDTO();
    billingAddressDetailDTO.setBookCode(bookCode);
    billingAddressDetailDTO.setVendorCode(vendorCode);
    // A vendor with FIXED site applicability always bills from its configured fixed site.
    // Otherwise the address code is "vendorCode:siteCode", so V1 and S9 give "V1:S9".
    if (vendorSettingDTO1.getVendorSiteApplicability() != null
        && vendorSettingDTO1.getVendorSiteApplicability()
        .equals(SiteApplicability.FIXED)) {
      billingAddressDetailDTO.setVendorAddressCode(vendorSettingDTO1.getVendorFixedSite());
    } else {
      billingAddressDetailDTO.setVendorAddressCode(String.format("%s:%s", vendorCode, siteCode));
    }
    billingAddressDetailDTO.setVendorStateCode(vendorStateCode);
    return billingAddressDetailDTO;
  }

  /**
   * Guava cache with concurrency level 4 and a size cap. Each entry expires a fixed time after it
   * was last written, whether or not it was read.
   */
  public static <K, V> Cache<K, V> buildTimeBasedCache(TimeUnit timeUnit, int expiryDuration, int cacheSize) {
    return CacheBuilder.newBuilder().concurrencyLevel(4).maximumSize(cacheSize)
        .expireAfterWrite(expiryDuration, timeUnit).build();
  }

  public static boolean checkIfEmpty(Cache<? extends String, ? extends StateDTO> cacheMap, String defaultKey) {
    // TRUE when the default key is missing or the cache holds a single entry. Guava's size() is
    // approximate and can count entries that have expired but have not yet been removed.
    return cacheMap.getIfPresent(defaultKey) == null || cacheMap.size() == 1;
  }

  /**
   * Null amounts count as zero. For example, a pre-tax amount of 1200 with fixed charges of 1000
   * gives an adjustment of 200.
   */
  public static BigDecimal getTotalAdjustment(BigDecimal preTaxAmount, BigDecimal fixedCharges) {
    preTaxAmount = preTaxAmount == null? BigDecimal.ZERO : preTaxAmount;
    fixedCharges = fixedCharges == null? BigDecimal.ZERO : fixedCharges;
    return preTaxAmount.subtract(fixedCharges);
  }

  public static BookAdjustmentChargeDTO convertToAdjustmentChargeDTO(ExpenseBookCharge expenseBookCharge) {
    // The stored chargeType must equal an AdjustmentChargeReason constant name exactly, otherwise
    // valueOf throws IllegalArgumentException.
    return BookAdjustmentChargeDTO.builder()
        .chargeAmount(expenseBookCharge.getChargeAmount())
        .reason(AdjustmentChargeReason.valueOf(expenseBookCharge.getChargeType()))
        .reasonDisplayText(AdjustmentChargeReason.valueOf(expenseBookCharge.getChargeType()).getDisplayName())
        .remarks(expenseBookCharge.getRemarks()).build();
  }

  /**
   * One action per book, from its current status to toStatus. Call this before changing any book's
   * status, or the from value is wrong.
   */
  public static List<EntityAction> buildEntityActionList(EntityType entityType, List<ExpenseBook> expenseBooks, BookStatus toStatus,
      String remarks) {
    List<EntityAction> entityActions = new ArrayList<>();
    expenseBooks.forEach(expenseBook -> {
      entityActions.add(EntityAction.builder()
          .entityType(entityType)
              .entityCode(expenseBook.getCode())
              .toStateCode(toStatus.name())
              .fromStateCode(expenseBook.getStatus().name())
              .remarks(remarks)
          .build());
    });
    return entityActions;
  }

  /**
   * includeOrphan is set so the code filter alone decides the result and the isOrphan=0 clause
   * does not drop orphaned books.
   */
  public static ExpenseBookFilterDTO createFilterForInvoicingComponents(List<String> codes) {
    ExpenseBookFilterDTO expenseBookFilterDTO = new ExpenseBookFilterDTO();
    expenseBookFilterDTO.setExpenseBookCodes(codes);
    expenseBookFilterDTO.setIncludeOrphan(true);
    return expenseBookFilterDTO;
  }

  /**
   * Records a contract removal and then clears the book. The log holds the negated book total,
   * with one component per charge holding its negated amount. Only after that are charges and
   * total zeroed and the book marked orphan. For example, a total of 500 made of 300 and 200 is
   * logged as -500, -300 and -200.
   */
  public static ChangeLog getChangeLogForBook(ExpenseType expenseType
      , ExpenseBook expenseBook
      , List<ExpenseBookCharge> expenseBookCharges
      , String contractCode) {
    ChangeLogDetail changeLogDetail = ChangeLogDetail.builder()
        .fieldOldValue(contractCode)
        .fieldName("Contract code")
        .fieldNewValue("deleted")
        .build();
    List<ChangeLogComponent> changeLogComponents = new ArrayList<>();
    ChangeLog changeLog = ChangeLog.builder()
        .bookCode(expenseBook.getCode())
        .bookStatus(expenseBook.getStatus())
        .changeAmount(expenseBook.getTotalCharges().negate())
        .expenseType(expenseType).build();

    expenseBookCharges.forEach(expenseBookCharge -> {
      ChangeLogComponent changeLogComponent = ChangeLogComponent.builder()
          .changeAmount(expenseBookCharge.getChargeAmount().negate())
          .chargeType(expenseBookCharge.getChargeType())
          .isFixedCharge(expenseBookCharge.getIsFixedCharge())
          .changeLog(changeLog)
          .build();
      changeLogComponents.add(changeLogComponent);
      // Each charge is zeroed only after its negative amount has been copied into the component,
      // so the change log keeps the old values.
      expenseBookCharge.setChargeAmount(BigDecimal.ZERO);
    });
    changeLog.setChangeLogComponents(changeLogComponents);
    changeLog.setChangeLogDetails(Collections.singletonList(changeLogDetail));
    expenseBook.setTotalCharges(BigDecimal.ZERO);
    expenseBook.setIsOrphan(true);

    return changeLog;
  }

  /**
   * Uses a new ObjectMapper with default settings on each call. A serialization error becomes a
   * VendorContractException.
   */
  public static String convertToJsonString(Object o) {
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      return objectMapper.writeValueAsString(o);
    } catch (JsonProcessingException e) {
      throw new VendorContractException("Failed to create Object Json from object");
    }
  }

  public static <T> T convertFromJsonString(String value, T emptyObject) throws IOException {
    // Since an empty string is also blank, the default object is returned only for null or "".
    // Whitespace-only text goes on to Jackson.
    if (StringUtils.isEmpty(value) && StringUtils.isBlank(value)) {
      return emptyObject;
    }
    ObjectMapper objectMapper = new ObjectMapper();
    // Unknown JSON properties are skipped instead of failing the read.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return objectMapper.readValue(value, new TypeReference<T>(){});
  }

  public static BigDecimal getDifferenceOrNull(BigDecimal value1, BigDecimal value2){
    // Null when either operand is null, otherwise value1 - value2.
    if(value1 == null || value2 == null) return null;
    return value1.subtract(value2);
  }

  /**
   * True only when every value is non-null and strictly above zero. With no arguments the loop
   * never runs and the result is true.
   */
  public static boolean areAllNonZeroPositiveValues(BigDecimal... values){
    for (BigDecimal value : values){
      if(value == null || value.compareTo(BigDecimal.ZERO) <= 0) return false;
    }
    return true;
  }

  /**
   * Maps the contract's weight type to the consignment variable that holds it. Any other weight
   * type throws UnsupportedOperationException.
   */
  public static ConsignmentVariable mapWeightType(WeightType weightType){
    switch (weightType){
      case ACTUAL:
        return ConsignmentVariable.ACTUAL_WEIGHT;
      case CHARGED:
        return ConsignmentVariable.CHARGED_WEIGHT;
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * A null commercial needs no handling. A FIXED commercial needs handling when its weight
   * variable is in the set, and a FREIGHT one when BASIC_FREIGHT is. Any other basis throws.
   */
  public static boolean isHandlingRequired(PartnerBillingCommercialDTO commercial, Set<ConsignmentVariable> variableSet) {
    if(commercial == null) return false;
    switch (commercial.getChargeBasis()){
      case FIXED:
        return variableSet.contains(CommonUtils.mapWeightType(commercial.getWeightType()));
      case FREIGHT:
        return variableSet.contains(ConsignmentVariable.BASIC_FREIGHT);
      default:
        throw new UnsupportedOperationException();
    }
  }


  /**
   * Reads the commercials for the service type and then for the charge type. Both map levels must
   * hold the key, because a null at either level makes the chained call throw. The result is true
   * when any commercial needs handling.
   */
  public static boolean isCommercialPresentAndHandlingRequired(PartnerBillingTermDTO partnerBillingTerm, Set<ConsignmentVariable> variableSet,
      PartnerServiceType serviceType, PartnerChargeType chargeType) {
    return partnerBillingTerm.getPartnerBillingCommercials().get(serviceType)
        .get(chargeType).stream()
        .anyMatch(commercial -> isHandlingRequired(commercial, variableSet));
  }

  /**
   * Returns a slab whose inclusive range holds the key. If ranges overlap, findAny may return any
   * of them. No match throws with the key in the message.
   */
  public static PartnerBillingCommercialSlabDTO getSlab(List<PartnerBillingCommercialSlabDTO> bpSlabDTO, BigDecimal slabKey) {
    return bpSlabDTO.stream()
        .filter(slab -> slab.getFrom().compareTo(slabKey) <= 0 && slab.getTo().compareTo(slabKey) >= 0)
        .findAny()
        .orElseThrow(() -> new ExpenseBillingException("Invalid slab key: " + slabKey));
  }

  /**
   * Charges each part of value at the rate of the slab it falls in and returns the weighted
   * average rate. Slabs must be sorted ascending and contiguous, and only the last may have a null
   * "to". For example, [0-10 at 5] and [10-open at 3] with value 25 give 10×5 + 15×3 = 95, and
   * 95/25 = 3.8. The division keeps the scale of the total, so with integer rates the 3.8 is
   * rounded HALF_UP to 4.
   */
  public static BigDecimal calculateEffectiveRateForIncrementalSlabs(BigDecimal value,
      List<PartnerBillingCommercialSlabDTO> slabDTOSortedList) {
    log.info("Calculating effective Rate with params - value: {}, slabs: {}", value, slabDTOSortedList);
    BigDecimal totalAmount = BigDecimal.ZERO;
    BigDecimal remainingValue = value;
    BigDecimal zeroRate = BigDecimal.ZERO;
    // When the first slab starts above zero, the part of value below it is dropped and not
    // charged. A first slab starting at 5 with value 12 leaves 7 to spread over the slabs.
    if (slabDTOSortedList.get(0).getFrom().compareTo(BigDecimal.ZERO) != 0)
      remainingValue = remainingValue.subtract(slabDTOSortedList.get(0).getFrom());
    for(PartnerBillingCommercialSlabDTO slabDTO : slabDTOSortedList){
      BigDecimal slabApplicableValue;
      // The remainder fits in this slab when slab start plus remainder reaches no further than its
      // end, or when the slab is open-ended. Otherwise the slab's full width is used.
      if(slabDTO.getTo() == null || slabDTO.getFrom().add(remainingValue).compareTo(slabDTO.getTo()) <= 0){
        slabApplicableValue = remainingValue;
      }
      else {
        slabApplicableValue = slabDTO.getTo().subtract(slabDTO.getFrom());
      }
      remainingValue = remainingValue.subtract(slabApplicableValue);
      totalAmount = totalAmount.add(slabApplicableValue.multiply(slabDTO.getValue()));
      // A positive remainder moves on to the next slab. Once nothing is left, the loop stops.
      if(BigDecimal.ZERO.compareTo(remainingValue) < 0){
        continue;
      }
      // A value of zero or below cannot be divided by, so the rate of the slab where the loop
      // stopped is returned instead. For value 0 that is the first slab's rate.
      if(BigDecimal.ZERO.compareTo(value) >= 0){
        zeroRate = slabDTO.getValue();
      }
      break;
    }
    return BigDecimal.ZERO.compareTo(value) >= 0 ? zeroRate: totalAmount.divide(value, RoundingMode.HALF_UP);
  }

  /**
   * Pickup is priced on the origin pin code and delivery on the destination pin code. Any other
   * service type throws.
   */
  public static ConsignmentVariable getPinCode(PartnerServiceType serviceType) {
    switch (serviceType){
      case PICKUP:
        return ConsignmentVariable.FROM_PIN_CODE;
      case DELIVERY:
        return ConsignmentVariable.TO_PIN_CODE;
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Reads from the consignment the pin code that getPinCode(serviceType) names: from pin for
   * pickup, to pin for delivery.
   */
  public static String getPinCode(PartnerServiceType serviceType, ConsignmentDetails consignmentDetails) {
    switch (serviceType){
      case PICKUP:
        return consignmentDetails.getFromPinCode();
      case DELIVERY:
        return consignmentDetails.getToPinCode();
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Picks the floor variable for the service type. Any other type throws.
   */
  public static ConsignmentVariable getFloor(PartnerServiceType serviceType) {
    switch (serviceType){
      case PICKUP:
        return ConsignmentVariable.PICKUP_FLOOR;
      case DELIVERY:
        return ConsignmentVariable.DELIVERY_FLOOR;
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Reads the pickup or delivery floor, the pair of getFloor(serviceType). Any other type throws.
   */
  public static Integer getFloor(PartnerServiceType serviceType, ConsignmentDetails consignmentDetails) {
    switch (serviceType){
      case PICKUP:
        return consignmentDetails.getPickupFloor();
      case DELIVERY:
        return consignmentDetails.getDeliveryFloor();
      default:
        throw new UnsupportedOperationException();
    }
  }

  public static BigDecimal getWeight(WeightType weightType, ConsignmentDetails consignmentDetails) {
    // ACTUAL reads the actual weight. Every other value, null included, reads the charged weight.
    return WeightType.ACTUAL.equals(weightType) ? consignmentDetails.getActualWeight()
        : consignmentDetails.getChargedWeight();
  }

  /**
   * A partner book belongs to the origin branch for pickups and to the destination branch for
   * deliveries.
   */
  public static String getPartnerBookOuCode(PartnerServiceType serviceType, ConsignmentDetails consignmentDetails) {
    switch (serviceType){
      case PICKUP:
        return consignmentDetails.getFromBranch();
      case DELIVERY:
        return consignmentDetails.getToBranch();
      default:
        throw new UnsupportedOperationException();
    }
  }

  public static <T>List<T> getListOrEmptyList(List<T> value){
    // Null becomes Collections.emptyList(), which is immutable, so callers must not add to the
    // result.
    return value != null? value
        : Collections.emptyList();
  }

  public static void markBookNotOrphan(PartnerExpenseBook expenseBook) {
    expenseBook.setIsOrphan(false);
  }

  /**
   * Null operands count as zero, so subtractNullSafe(null, 5) gives -5.
   */
  public static BigDecimal subtractNullSafe(BigDecimal minuend, BigDecimal subtrahend){
    if(subtrahend == null) subtrahend = BigDecimal.ZERO;
    if(minuend == null) minuend = BigDecimal.ZERO;
    return minuend.subtract(subtrahend);
  }

  /**
   * Null operands count as zero, so the result is never null.
   */
  public static BigDecimal addNullSafe(BigDecimal addend1, BigDecimal addend2){
    if(addend1 == null) addend1 = BigDecimal.ZERO;
    if(addend2 == null) addend2 = BigDecimal.ZERO;
    return addend1.add(addend2);
  }

  /**
   * A null multiplier means "leave as is" and a null multiplicand gives null. Only BigDecimal is
   * supported, so multiplyNullSafe(2.5, null) gives 2.5 while any other type throws. The result is
   * typed Object, so callers must cast it.
   */
  public static <T>Object multiplyNullSafe(T multiplicand, BigDecimal multiplier){
    if(multiplier == null) multiplier = BigDecimal.ONE;
    if(multiplicand == null) return null;
    if(multiplicand instanceof BigDecimal) return multiplier.multiply((BigDecimal)multiplicand);
    throw new UnsupportedOperationException();
  }

  /**
   * Wraps one component, forced to a fixed charge, in a new change log. The log's amount is the
   * component's and it carries the book's current code and status. The log is appended to the
   * caller's list and is not persisted here.
   */
  public static void setChangeLogDetails(ExpenseType expenseType, List<ChangeLogDetail> changeLogDetails, List<ChangeLog> changeLogs,
      PartnerExpenseBook expenseBook, ChangeLogComponent changeLogComponent) {
    changeLogComponent.setIsFixedCharge(Boolean.TRUE);
    ChangeLog changeLog = new ChangeLog();
    changeLog.setChangeLogComponents(Collections.singletonList(changeLogComponent));
    changeLog.setChangeLogDetails(changeLogDetails);
    changeLog.setBookCode(expenseBook.getCode());
    changeLog.setBookStatus(expenseBook.getStatus());
    changeLog.setChangeAmount(changeLogComponent.getChangeAmount());
    changeLog.setExpenseType(expenseType);
    changeLogs.add(changeLog);
  }

  /**
   * Same lookup as getCommercialOrNull, but throws when neither an exceptional nor a base
   * commercial exists. The message names the charge type, the service type and the contract.
   */
  public static PartnerBillingCommercialDTO getBaseCommercialOrThrowError(PartnerChargeType chargeType, PartnerChargeType exceptionalChargeType,
      PartnerBillingTermDTO partnerBillingTermDTO, PartnerServiceType serviceType, ConsignmentDetails consignmentDetails) {
    PartnerBillingCommercialDTO dto = getCommercialOrNull(chargeType, exceptionalChargeType, partnerBillingTermDTO, serviceType, consignmentDetails);
    if(dto == null){
      throw new ExpenseBillingException(String.format("%s Commercials not defined for %s contract %s",
          chargeType,
          serviceType,
              partnerBillingTermDTO.getContractCode()));
    }
    return dto;
  }


  /**
   * Tries the exceptional commercials first, sorted so a lower group order wins, with ties left in
   * list order. The first one whose codes match the consignment is returned. A CLIENT_PIN_CODE
   * code such as "C1:110001" matches client C1 with pin 110001 on the relevant side. If none
   * match, any base commercial for chargeType is used, and null when there is none. Both map
   * levels must hold their keys.
   */
  public static PartnerBillingCommercialDTO getCommercialOrNull(PartnerChargeType chargeType, PartnerChargeType exceptionalChargeType
      , PartnerBillingTermDTO partnerBillingTermDTO, PartnerServiceType serviceType, ConsignmentDetails consignmentDetails) {
    return partnerBillingTermDTO.getPartnerBillingCommercials().get(serviceType)
        .get(exceptionalChargeType).stream()
        .sorted(Comparator.comparingInt(commercial -> commercial.getExceptionalGroupType().getOrder()))
        .filter(commercial -> {
          switch (commercial.getExceptionalGroupType()){
            case CLIENT_PIN_CODE:
              return commercial.getExceptionalCodes().stream()
                  .anyMatch(code -> Objects.equals(consignmentDetails.getClientCode(), getClientCode(code))
                      && Objects.equals(getPinCode(serviceType, consignmentDetails), getPinCode(code)));
            case CLIENT_CODE:
              return commercial.getExceptionalCodes().stream()
                  .anyMatch(code -> Objects.equals(consignmentDetails.getClientCode(), code));
            case PIN_CODE:
              return commercial.getExceptionalCodes().stream()
                  .anyMatch(code -> Objects.equals(getPinCode(serviceType, consignmentDetails), code));
            default:
              return false;
          }
        }).findFirst().orElseGet(() -> partnerBillingTermDTO.getPartnerBillingCommercials().get(serviceType)
            .get(chargeType).stream()
            .findAny().orElse(null));
  }

  private static String getPinCode(String clientPinCode) {
    // The code must have the form "client:pin". Without a colon, index 1 throws
    // ArrayIndexOutOfBoundsException.
    return clientPinCode.split(":")[1];
  }

  private static String getClientCode(String clientPinCode) {
    // Everything before the first colon is the client part.
    return clientPinCode.split(":")[0];
  }

  /**
   * Required-column errors are reported on their own and stop the check before any regex runs.
   * After that every regex field is checked and all failures go into a single message.
   */
  public static void validateRow(Row row, ImportTemplate importTemplate, Map<String, String> regexMap) {
    log.info("validating upload By user: {}", UserContext.current().getUsername());
    StringBuilder errorMessage = new StringBuilder();
    // The flag sits in an AtomicReference because the lambda below cannot assign to a local
    // variable.
    AtomicReference<Boolean> failed = new AtomicReference<>(validateRequiredColumns(row, importTemplate, errorMessage));
    if(failed.get()){
      log.error("required fields validation failed for row: {} Upload by user {}.", row, UserContext.current().getUsername());
      throw new ExpenseBillingException("Validation failed: " + errorMessage.toString());
    }

    regexMap.forEach((k, v) -> {
      // The non-short-circuit "|" means validateRegex runs for every field even after one fails,
      // so every invalid field is listed.
      Boolean b = failed.updateAndGet(failure -> failure | validateRegex(k, v, row, errorMessage));
    });
    if(failed.get()) throw new ExpenseBillingException("error while processing row: "+errorMessage.toString());
  }

  /**
   * Adds one line per required column whose value is null or empty and returns whether any were
   * found. It does not stop at the first missing column.
   */
  public static Boolean validateRequiredColumns(Row row, ImportTemplate importTemplate, StringBuilder errorMessage) {
    boolean failed = false;
    for (ImportTemplate.ImportColumn importColumn : importTemplate.getColumns()) {
      if(importColumn.isRequired() && StringUtils.isEmpty(row.getColumnValue(importColumn.getName()))){
        errorMessage.append(importColumn.getName()).append(" can't be left blank").append("\n");
        failed = true;
      }
    }
    return failed;
  }

  /**
   * The whole value must match. On a mismatch one "Invalid <field>" line is appended and true is
   * returned.
   */
  public static Boolean validateRegex(String fieldName, String regex, Row row, StringBuilder errorMessage) {
    Pattern pattern = Pattern.compile(regex);
    if(!pattern.matcher(row.getColumnValue(fieldName)).matches()){
      errorMessage.append("Invalid ").append(fieldName).append("\n");
      return true;
    }
    return false;
  }

  /**
   * Maps a code prefix to its rent expense type. It is filled once in the static block below and
   * only read after that.
   */
  private static final Map<String, ExpenseType> codeVsExpenseType;

  public static ExpenseType getExpenseTypeFromCode(String bookCode) {
    // "|" must be escaped because split takes a regex. The prefix is the text before the first
    // "|", or the whole code when there is none.
    String[] split = bookCode.split("\\|");
    ExpenseType expenseType = codeVsExpenseType.get(split[0]);
    if(expenseType == null)
      throw new ExpenseBillingException("Invalid rent expense type");
    return expenseType;
  }

  static {
    // Only rent expense types are registered, so book codes for any other expense type fail the
    // lookup.
    codeVsExpenseType = new HashMap<>();
    for (ExpenseType expenseType: ExpenseType.getAllRentExpenseTypes()) {
      codeVsExpenseType.put(expenseType.getCode(), expenseType);
    }
  }

  /**
   * The client code is fixed and the To and Cc lists are deduplicated in their original order.
   * From the template only the sender and the subject are copied.
   */
  public static SendEmailRequest prepareEmailRequest(EmailTemplateDTO emailTemplateDTO,
      List<String> toEmails, List<String> ccEmails) {
    SendEmailRequest sendEmailRequest = new SendEmailRequest();
    sendEmailRequest.setClientCode("expense-billing");
    sendEmailRequest.setTo(toEmails.stream().distinct().collect(Collectors.toList()));
    sendEmailRequest.setCc(ccEmails.stream().distinct().collect(Collectors.toList()));
    sendEmailRequest.setFrom(emailTemplateDTO.getFromEmail());
    sendEmailRequest.setSubject(emailTemplateDTO.getSubject());
    return sendEmailRequest;
  }

  /**
   * True when both instants print the same text in the given zone and pattern. With "yyyy-MM-dd"
   * that means the same calendar day in that zone, even when the times differ.
   */
  public static boolean compareDateWithTimeZone(Long t1, Long t2, DateTimeZone zone, String format) {
    DateTime d1 = new DateTime(t1).withZone(zone);
    DateTime d2 = new DateTime(t2).withZone(zone);
    DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
    return d2.toString(formatter).compareTo(d1.toString(formatter)) == 0;
  }

  /**
   * Report projection built on the fuel filter. Unlike the data query it has no ORDER BY, so the
   * row order is up to the database.
   */
  public static String generateFuelBookReportQuery(ExpenseBookFilterDTO expenseBookFilterDTO) {
    StringBuilder query = new StringBuilder();
    query.append(
        " SELECT new com.dortavik.expense.billing.dto.fuel.FuelBookReportDTO(  FBD.code,  COALESCE( FBT.vendorCode, ''), FBD.siteCode, COALESCE( FBT.pumpType, '') , COALESCE( FBC.batchName, ''), FBD.fuelNodeTrackingId, FBD.billNumber, FBD.billStatus,   FBD.fuelingTimestamp, FBD.fuelingAmount, FBD.fuelPaymentDetail.paymentStatus, FBD.fuelPaymentDetail.paymentDate, FBD.fuelPaymentDetail.dueDate, FBD.fuelRate, FBD.fuelingQuantity, FBD.discountedAmount, FBD.statusChangeTimestamp,  FBD.billUploadTimestamp, FBD.noteType )  "
            + "FROM FuelBillDetail FBD ");
    createFuelBookQueryByFilter(expenseBookFilterDTO, query);
    return query.toString();
  }

  /**
   * A null list gives an empty result and null elements are dropped. The result is a new list, so
   * the input is not changed.
   */
  public static List<ExpenseBookCharge> filterNullCharges(List<? extends ExpenseBookCharge> chargeList) {
    return getListOrEmptyList(chargeList)
        .stream()
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Keyset pagination: rows come ordered by id, and each later page passes the last id it saw as
   * lastSeenId. Rent, Fauji and manpower books are cut off at the day number of createdTo, while
   * BP and RP books compare raw millis with bookTimestamp. Unsupported expense types give null.
   */
  public static org.hibernate.query.Query<AutoInvoiceRequestDTO.IdCodePair> createGetComponentQuery(ExpenseType expenseType,
      Session session, ExpenseBookFilterDTO filterDTO, Long lastSeenId, BookStatus status, int size){
    StringBuilder sql = new StringBuilder();
    // Tells the binding step which cutoff parameter name, dateId or bookTimestamp, the chosen
    // query contains.
    boolean isDayEpoch = Boolean.TRUE;
    switch (expenseType){
      case PARKING_RENT:
      case OFFICE_RENT:
      case RESIDENTIAL_RENT:
      case MAINTENANCE_RENT:
      case EQUIPMENT_RENT:
        sql.append("SELECT new com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO$IdCodePair( eb.id, eb.code) FROM RentBook eb ")
        .append("WHERE eb.rentBillingVendorMapping.vendorCode IN :vendorCodes AND eb.rentBillingVendorMapping.rentBillingTerm.expenseType = :expenseType And ")
        .append("eb.dateId <= :dateId ");
        break;
      case BP:
        sql.append("SELECT new com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO$IdCodePair( eb.id, eb.code) FROM BusinessPartnerBook eb ")
            .append("WHERE eb.vendorCode IN :vendorCodes And ")
            .append("eb.bookTimestamp <= :bookTimestamp ");
        isDayEpoch = Boolean.FALSE;
        break;
      case RP:
        sql.append("SELECT new com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO$IdCodePair( eb.id, eb.code) FROM RetailPartnerBook eb ")
            .append("WHERE eb.vendorCode IN :vendorCodes And ")
            .append("eb.bookTimestamp <= :bookTimestamp");
        isDayEpoch = Boolean.FALSE;
        break;
      case FAUJI:
        sql.append("SELECT new com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO$IdCodePair( eb.id, eb.code) FROM FaujiBook eb ")
            .append("WHERE eb.faujiBillingOuMapping.faujiBillingTerm.vendorCode IN :vendorCodes And ")
            .append("eb.dateId <= :dateId ");
        break;
      case HOUSEKEEPING:
        sql.append("SELECT new com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO$IdCodePair( eb.id, eb.code) FROM HousekeepingBook eb ")
            .append("WHERE eb.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode IN :vendorCodes And ")
            .append("eb.dateId <= :dateId ");
        break;
      case SECURITY:
        sql.append("SELECT new com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO$IdCodePair( eb.id, eb.code) FROM SecurityBook eb ")
            .append("WHERE eb.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode IN :vendorCodes And ")
            .append("eb.dateId <= :dateId ");
        break;
        default:
          return null;
    }
    sql.append(" AND eb.status = :status");
    if(lastSeenId != null){
      sql.append(" AND eb.id > :lastSeenId ");
    }
    sql.append(" ORDER BY eb.id ");
    Query<AutoInvoiceRequestDTO.IdCodePair> query = session
        .createQuery(sql.toString(), AutoInvoiceRequestDTO.IdCodePair.class)
        .setParameter("vendorCodes", filterDTO.getVendorCodes())
        .setParameter("status", status);
    if(isDayEpoch){
      query.setParameter("dateId", DurationUtils.getDaysLocalEpoch(filterDTO.getCreatedTo()));
    }else{
      query.setParameter("bookTimestamp", filterDTO.getCreatedTo());
    }
    if(lastSeenId != null){
      query.setParameter("lastSeenId", lastSeenId);
    }
    // Only the rent queries contain :expenseType, so it is bound only for rent types.
    if(ExpenseType.getAllRentExpenseTypes().contains(expenseType)){
      query.setParameter("expenseType", expenseType);
    }
    // The page size caps each fetch. Paging relies on the ORDER BY id together with the lastSeenId
    // filter.
    query.setMaxResults(size);
    return query;
  }

  /**
   * Native UPDATE. Each optional SET item ends in a comma and the version increment always comes
   * last, so the list never ends with a dangling comma. At least one of bookIds or componentCodes
   * must be non-empty for the WHERE clause to be complete. When both are given, both conditions
   * must hold.
   */
  public static org.hibernate.query.Query bulkUpdateBooksQuery(ExpenseType expenseType, Session session, BookStatus toStatus,
      Boolean billingFlag, Boolean autoInvoicingFlag, List<Long> bookIds, List<String> componentCodes) {
    StringBuilder sql = new StringBuilder("UPDATE %s SET ");
    if(toStatus != null) sql.append(" eb.status = :toStatus, ");
    if(billingFlag != null) sql.append(" eb.billing_flag = :billingFlag, ");
    if(autoInvoicingFlag != null) sql.append(" eb.auto_invoicing_flag = :autoInvoicingFlag, ");
    sql.append(" eb.record_version_number = eb.record_version_number + 1 ");
    sql.append(" WHERE ");
    if(CollectionUtils.isNotEmpty(bookIds)) sql.append(" eb.id IN :bookIds");
    if(CollectionUtils.isNotEmpty(componentCodes)){
      if(CollectionUtils.isNotEmpty(bookIds)){
        sql.append(" AND ");
      }
      sql.append(" eb.code IN :componentCodes");
    }
    // String.format puts the table name and its "eb" alias into the single %s.
    org.hibernate.query.Query query = session.createNativeQuery(String.format(sql.toString(), getEntityNameByExpenseType(expenseType)));
    if(autoInvoicingFlag != null) query.setParameter("autoInvoicingFlag", autoInvoicingFlag);
    if(billingFlag != null) query.setParameter("billingFlag", billingFlag);
    // A native query gets the status as its enum name string.
    if(toStatus != null) query.setParameter("toStatus", toStatus.name());
    if(CollectionUtils.isNotEmpty(bookIds)) query.setParameter("bookIds", bookIds);
    if(CollectionUtils.isNotEmpty(componentCodes)) query.setParameter("componentCodes", componentCodes);
    return query;
  }

  /**
   * Returns native UPDATE templates with two %s slots for callers to fill with String.format.
   * Rent, Fauji and manpower templates filter vendors in a join's ON clause, so both slots follow
   * that join. BP and RP templates filter vendors in WHERE, with one slot before it and one after.
   * Unsupported types give "".
   */
  public static String createUpdateQuery(ExpenseType expenseType) {
    switch (expenseType){
      case PARKING_RENT:
      case OFFICE_RENT:
      case RESIDENTIAL_RENT:
      case MAINTENANCE_RENT:
      case EQUIPMENT_RENT:
        return "UPDATE rent_book eb " +
            "INNER JOIN rent_billing_vendor_mapping rbvm ON eb.rent_billing_vendor_id = rbvm.id AND rbvm.vendor_code IN :vendorCodes " +
        "%s %s ";
      case BP:
        return "UPDATE bp_book eb %s WHERE eb.vendor_code IN :vendorCodes %s ";
      case RP:
        return "UPDATE rp_book eb %s WHERE eb.vendor_code IN :vendorCodes %s ";
      case FAUJI:
        return "UPDATE fauji_book eb " +
            "INNER JOIN fauji_billing_ou_mapping fbom ON eb.fauji_billing_ou_id = fbom.id AND fbom.vendor_code IN :vendorCodes " +
        "%s %s";
      case HOUSEKEEPING:
        return "UPDATE housekeeping_book eb " +
            "INNER JOIN manpower_billing_ou_charge_mapping mbocm ON eb.manpower_billing_ou_id = mbocm.id AND mbocm.vendor_code IN :vendorCodes " +
            "%s  %s ";
      case SECURITY:
        return "UPDATE security_book eb " +
            "INNER JOIN manpower_billing_ou_charge_mapping mbocm ON eb.manpower_billing_ou_id = mbocm.id AND mbocm.vendor_code IN :vendorCodes " +
            "%s  %s ";
      default:
        return "";
    }
  }

  /**
   * Helper rows come one per charge. They are grouped by component code into a single DTO whose
   * header fields, including the amount, come from the first row seen for that code, and every row
   * adds one charge entry. The component date is the start of dateId's day, or bookTimestamp when
   * dateId is null. Results come from a HashMap, so their order is not kept.
   */
  public static Collection<EstimateComponentDTO> convert(ExpenseType expenseType, Collection<EstimateComponentHelper> helperList) {
    if(CollectionUtils.isEmpty(helperList)) return Collections.emptyList();
    Map<String, EstimateComponentDTO> codeVsDTO = new HashMap<>();
    for (EstimateComponentHelper helper: helperList) {
      EstimateComponentDTO dto = codeVsDTO.get(helper.getComponentCode());
      if(dto == null){
        dto = EstimateComponentDTO.builder()
            .componentCode(helper.getComponentCode())
            .amount(helper.getTotalCharge())
            .expenseType(expenseType.name())
            .vendorCode(helper.getVendorCode())
            .contractCode(helper.getContractCode())
            .componentDate(helper.getDateId() != null? DurationUtils.getStartOfDayFromDateId(helper.getDateId())
                : new DateTime(helper.getBookTimestamp()))
            .dortavikStateCode(helper.getDortavikStateCode())
            .vendorStateCode(helper.getVendorStateCode())
            .dortavikAddressCode(helper.getDortavikAddressCode())
            .vendorAddressCode(helper.getVendorAddressCode())
            .componentChargeDTOs(new ArrayList<>())
            .build();
      }
      dto.getComponentChargeDTOs().add(EstimateComponentDTO.ComponentChargeDTO.builder()
            .isFixedCharge(helper.getIsFixedCharge())
            .type(helper.getType())
            .amount(helper.getChargeAmount())
            .build());
      codeVsDTO.put(dto.getComponentCode(), dto);
    }
    return codeVsDTO.values();
  }

  /**
   * The table name with the alias "eb" and padding spaces, ready to drop into the "%s" slot of
   * bulkUpdateBooksQuery. Unsupported types give "".
   */
  public static String getEntityNameByExpenseType(ExpenseType expenseType) {
    switch (expenseType){
      case PARKING_RENT:
      case OFFICE_RENT:
      case RESIDENTIAL_RENT:
      case MAINTENANCE_RENT:
      case EQUIPMENT_RENT:
        return " rent_book eb ";
      case BP:
        return " bp_book eb ";
      case RP:
        return " rp_book eb ";
      case FAUJI:
        return " fauji_book eb ";
      case HOUSEKEEPING:
        return " housekeeping_book eb ";
      case SECURITY:
        return " security_book eb ";
      case RLH_FEEDER:
        return " rlh_feeder_book eb ";
      default:
        return "";
    }
  }

  /**
   * One-to-one mapping from expense type to book entity type. Any type not listed gives null.
   */
  public static EntityType entityTypeFromExpenseType(ExpenseType expenseType){
    switch (expenseType){
      case PARKING_RENT:
        return EntityType.PARKING_RENT_BOOK;
      case OFFICE_RENT:
        return EntityType.OFFICE_RENT_BOOK;
      case RESIDENTIAL_RENT:
        return EntityType.RESIDENTIAL_RENT_BOOK;
      case MAINTENANCE_RENT:
        return EntityType.MAINTENANCE_RENT_BOOK;
      case EQUIPMENT_RENT:
        return EntityType.EQUIPMENT_RENT_BOOK;
      case BP:
        return EntityType.BUSINESS_PARTNER_BOOK;
      case RP:
        return EntityType.RETAIL_PARTNER_BOOK;
      case FAUJI:
        return EntityType.FAUJI_BOOK;
      case HOUSEKEEPING:
        return EntityType.HOUSEKEEPING_BOOK;
      case SECURITY:
        return EntityType.SECURITY_BOOK;
      case RLH_FEEDER:
        return EntityType.RLH_FEEDER_BOOK;
      default:
        return null;
    }
  }

  public static BigDecimal getNonNull(BigDecimal value){
    // Null becomes BigDecimal.ZERO, so callers can do arithmetic without a null check.
    return Optional.ofNullable(value).orElse(BigDecimal.ZERO);
  }

  /**
   * Stops at the first listed column that is blank and required. The blank check runs first, so
   * the map is consulted only for blank values, but any such column must be in the map.
   */
  public static void validateRequiredColumns(Row row, Map<String, ImportTemplate.ImportColumn> importColumnsMap, String[] columnsToValidateForBlank) {
    for (String columnName: columnsToValidateForBlank){
      if(com.dortavik.finance.utils.StringUtils.isBlank(row.getColumnValue(columnName)) && importColumnsMap.get(columnName).isRequired()){
        throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing required field [" + columnName +"]");
      }
    }
  }

  /**
   * Lower-cases with the default locale and removes spaces, so "Vendor Code" becomes "vendorcode".
   * Null or empty input is returned unchanged.
   */
  public static String buildTemplateColumnKey(String value) {
    if(!org.springframework.util.StringUtils.isEmpty(value)){
      return value.toLowerCase().replaceAll(" ", "");
    }
    return value;
  }


  /**
   * New nested maps on every call: each ServiceRequestType maps to an EnumMap over every Duration,
   * and each of those holds an empty HashMap keyed by integer id. Callers can put into any slot
   * without null checks.
   */
  public static Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> getNewAggregationMap(){
    Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> aggregationMap = new EnumMap<>(ServiceRequestType.class);
    Arrays.stream(ServiceRequestType.values()).forEach(serviceRequestType -> {
      aggregationMap.put(serviceRequestType, getNewDurationEmptyMap());
    });
    return aggregationMap;
  }

  private static Map<Duration, Map<Integer, ConsignmentAggregatedDetails>> getNewDurationEmptyMap() {
    Map<Duration, Map<Integer, ConsignmentAggregatedDetails>> map = new EnumMap<>(Duration.class);
    Arrays.stream(Duration.values()).forEach(duration -> {
      map.put(duration, new HashMap<>());
    });
    return map;
  }

  /**
   * Returns the element only when 0 ≤ index < size, otherwise the default. A null index throws
   * NullPointerException on unboxing.
   */
  public static <T>T getIndexOrDefault(List<T> list, Integer index, T defaultValue){
    if(list.size() > index && 0 <= index) return list.get(index);
    return defaultValue;
  }

  /**
   * PICKUP_DELIVERY expands to both partner services. A null or unlisted type gives an empty,
   * mutable set.
   */
  public static Set<PartnerServiceType> getPartnerServiceTypeFromServiceRequestType(
      ServiceRequestType serviceRequestType) {
    Set<PartnerServiceType> result = new HashSet<>();
    if(serviceRequestType == null) return result;
    switch (serviceRequestType){
      case PICKUP:
        result.add(PartnerServiceType.PICKUP);
        break;
      case DELIVERY:
        result.add(PartnerServiceType.DELIVERY);
        break;
      case PICKUP_DELIVERY:
        result.add(PartnerServiceType.PICKUP);
        result.add(PartnerServiceType.DELIVERY);
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Clips the period to the contract's dates: from = max(period start, effective date) and to =
   * min(period end, expiry date). A contract that starts after the period ends gives from > to,
   * which callers must handle. A null billing term gives (0, 0).
   */
  public static Pair<Long, Long> getContractFromToForDuration(PartnerBillingTerm billingTerm, Duration duration,
      Integer durationId) {
    Pair<Long, Long> durationFromTo = DurationUtils.getDurationStartAndEnd(duration, durationId);
    Long fromDate = billingTerm == null ? 0L
        : Math.max(durationFromTo.getLeft(), billingTerm.getEffectiveDate());
    Long toDate = billingTerm == null ? 0L
        : Math.min(durationFromTo.getRight(), billingTerm.getExpiryDate());
    return new ImmutablePair<>(fromDate, toDate);
  }

  public static Long getEntityIdOrNull(BaseEntity entity){
    if(entity == null){
        return null;
    }
    return entity.getId();
  }

  /**
   * Shared mapper, configured once at class load to ignore unknown properties. Jackson mappers can
   * be shared across threads once configured.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  static {
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  /**
   * Serializes with the shared mapper and wraps any failure in ExpenseBillingException.
   */
  public static String generateStringJson(Object o) {
    try {
      return objectMapper.writeValueAsString(o);
    } catch (JsonProcessingException e) {
      throw new ExpenseBillingException("Failed to create Object Json from object");
    }
  }

  /**
   * Any parse failure is logged with the input and the full stack trace, and null is returned, so
   * callers must handle null.
   */
  public static <T> T getObjectFromString(String value, TypeReference<T> reference) {
    try {
      return objectMapper.readValue(value, reference);
    }catch (Exception e){
      log.error("Exception while parsing string : {} to object of type {} , Exception : {}", value,
          reference.getType().getTypeName(), ExceptionUtils.getFullStackTrace(e));
    }
    return null;
  }

  /**
   * Maps each reason's constant name to its formatted display name. Keys are distinct enum
   * constants, so toMap cannot meet a duplicate key.
   */
  public static Map<String, String> generateAdjustmentReasonMap(Set<AdjustmentChargeReason> reasons) {
    return reasons.stream().collect(Collectors.toMap(
        Enum::name,
        AdjustmentChargeReason::getFormattedDisplayName
    ));
  }
}
