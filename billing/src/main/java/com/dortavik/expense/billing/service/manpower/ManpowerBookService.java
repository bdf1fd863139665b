/*
 * Keeps one manpower book for each OU, charge type and day, for security and housekeeping work,
 * and hands storage and charge-list access to a helper chosen by expense type. When a contract's
 * billing term changes, updateAndCreateBooks moves existing books onto the new OU/charge mappings,
 * recomputes their charges, creates books for days not yet covered and writes change logs for any
 * amount that moved. Attendance uploads and attendance-sheet uploads either rescale or create the
 * daily labour charge, or attach sheets, and createBooks makes empty books for active terms on a
 * given day. Book creation, retagging and the upload paths all run books through
 * prePersistStatusAndCharges. That method re-derives DATA_MISSING versus READY_FOR_BILLING,
 * accumulates charges and yields status transitions, which are recorded with the approval service
 * before the books are saved.
 */
package com.dortavik.expense.billing.service.manpower;

import static com.dortavik.expense.billing.enums.BookStatus.DATA_MISSING;
import static com.dortavik.expense.billing.enums.BookStatus.READY_FOR_BILLING;
import static com.dortavik.expense.billing.utils.CommonUtils.createHash;
import static com.dortavik.expense.billing.utils.CommonUtils.getFactorBasisDateAndCharge;
import static com.dortavik.expense.billing.utils.CommonUtils.unbilledStatus;
import static com.dortavik.expense.billing.utils.DurationUtils.getDaysLocalEpoch;
import static java.util.stream.Collectors.toMap;

import com.dortavik.compass.vendorcontractapi.dto.manpower.ManpowerContractDTO;
import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetExcelDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetUploadDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiAdditionalChargeDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookFixedChargeDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.dto.manpower.ManpowerBookLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.base.ManpowerBook;
import com.dortavik.expense.billing.entity.mysql.fauji.Attendance;
import com.dortavik.expense.billing.entity.mysql.fauji.AttendanceSheet;
import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingOuChargeMapping;
import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingTerm;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseBookHelperService;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.fauji.impl.AttendanceService;
import com.dortavik.expense.billing.service.impl.StateCacheService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The service keeps no mutable state of its own; all book state lives in entities loaded and saved
 * through the per-type helpers.
 */
@Service
public class ManpowerBookService {

  private static final Logger log = LoggerFactory.getLogger(ManpowerBookService.class);
  /**
   * Helper that backs SECURITY books; getService returns it for that type.
   */
  @Autowired @Qualifier("security") private ManpowerBookServiceHelper securityService;
  /**
   * Helper that backs HOUSEKEEPING books; getService returns it for that type.
   */
  @Autowired @Qualifier("housekeeping") private ManpowerBookServiceHelper housekeepingService;
  /**
   * Persists the change logs produced by retagging and by attendance changes.
   */
  @Autowired private ChangeLogService changeLogService;
  /**
   * Remote vendor service used for vendor settings and site-to-state lookups; each call passes the
   * bearer token from cacheFactory.
   */
  @Autowired private VMSServiceClient vmsServiceClient;
  @Autowired private AttendanceService attendanceService;
  /**
   * Records book status transitions, either one at a time or as a batch after a loop has collected
   * them.
   */
  @Autowired private EntityApprovalService entityApprovalService;
  @Autowired private ManpowerBillingTermService manpowerBillingTermService;
  @Autowired private BillingAddressDetailService billingAddressDetailService;
  /**
   * Supplies the bearer token for every vmsServiceClient call.
   */
  @Autowired private ICacheFactory cacheFactory;
  @Autowired private ExpenseBookHelperService expenseBookHelperService;
  @Autowired private ExpenseService expenseService;
  /**
   * Resolves a state from an OU code; createVendorBillingDetail consults it before falling back to
   * the site's state.
   */
  @Autowired private StateCacheService stateCacheService;


  /**
   * Any expense type other than SECURITY or HOUSEKEEPING throws UnsupportedOperationException, so
   * each public entry point rejects other types on its first helper call. A null type fails in the
   * switch itself with NullPointerException.
   */
  private ManpowerBookServiceHelper getService(ExpenseType expenseType) {
    switch (expenseType) {
      case SECURITY:
        return securityService;
      case HOUSEKEEPING:
        return housekeepingService;
      default:
        throw new UnsupportedOperationException(
            "Invalid expense type [" + expenseType.getName() + "] for manpower service");
    }
  }

  /**
   * Runs in one transaction, so change logs, new books and retagged books are committed together
   * or not at all. An ExpenseBillingException from the billing-flag check rolls back before
   * anything is written.
   */
  @Transactional
  public void updateAndCreateBooks(
      ExpenseType expenseType,
      Integer fromDateId,
      Integer toDateId,
      ManpowerContractDTO manpowerContractDTO,
      ManpowerBillingTerm manpowerBillingTerm) {
    String vendorCode = manpowerContractDTO.getManpowerContractProfile().getVendorCode();
    // Loads every existing book for this vendor in the day range; this list is input to retagging
    // and is also part of the final save.
    List<ManpowerBook> existingExpenseBooks =
        getService(expenseType).getByDateAndVendor(fromDateId, toDateId, vendorCode);
    // Aborts the whole sync if any book in range is flagged for billing. Only Boolean.TRUE counts,
    // so a null flag does not block it.
    existingExpenseBooks.forEach(
        existingExpenseBook -> {
          if (Boolean.TRUE.equals(existingExpenseBook.getBillingFlag())) {
            throw new ExpenseBillingException(
                "Billing in progress for manpower books with vendor" + vendorCode);
          }
        });
    // Builds the OU/charge-type keys the new contract covers, in the order of commercials and then
    // their charges; duplicates are kept.
    List<String> hashes = new ArrayList<>();
    manpowerContractDTO
        .getManpowerCommercials()
        .forEach(
            manpowerCommercialDTO ->
                manpowerCommercialDTO
                    .getManpowerServicesCharges()
                    .forEach(
                        manpowerServicesChargeDTO ->
                            hashes.add(
                                createHash(
                                    manpowerCommercialDTO.getOuCode(),
                                    manpowerServicesChargeDTO.getChargeType()))));
    // Indexes the billing term's mappings by the same kind of key. Collectors.toMap throws
    // IllegalStateException if two mappings give the same hash. Every key in hashes must also be
    // present here, because later steps dereference map.get(hash) directly.
    Map<String, ManpowerBillingOuChargeMapping> map =
        manpowerBillingTerm
            .getManpowerBillingOuChargeMappingList()
            .stream()
            .collect(
                toMap(
                    CommonUtils::createHash, manpowerBillingOuMapping -> manpowerBillingOuMapping));
    // Runs before retagging so each delete log carries the contract code of the book's old
    // mapping; retagging then overwrites that mapping on the same objects.
    List<ChangeLog> deleteBooksChangeLogs =
        createChangeLogsAndDeleteBooks(expenseType, existingExpenseBooks, hashes, map);
    // Mutates the existing books in place: new mapping, recomputed charges and re-derived status.
    List<ChangeLog> retagBooksChangeLogs =
        createChangeLogsAndRetagBooks(
            expenseType, existingExpenseBooks, hashes, manpowerBillingTerm, map, vendorCode);
    // Receives the existing books so it can skip any key and day that already has a book.
    List<ManpowerBook> createdExpenseBook =
        createManpowerBooks(
            expenseType,
            fromDateId,
            toDateId,
            manpowerBillingTerm,
            existingExpenseBooks,
            hashes,
            map,
            vendorCode);
    // Merges both log sets and drops entries whose net change is zero; compareTo ignores scale, so
    // 0.00 also counts as zero.
    retagBooksChangeLogs.addAll(deleteBooksChangeLogs);
    retagBooksChangeLogs =
        retagBooksChangeLogs
            .stream()
            .filter(
                retagBooksChangeLog ->
                    BigDecimal.ZERO.compareTo(retagBooksChangeLog.getChangeAmount()) != 0)
            .collect(Collectors.toList());
    // Logs are saved before the books, inside the same transaction.
    changeLogService.saveAll(retagBooksChangeLogs);
    // Billing addresses are attached only to newly created books; retagged books keep the address
    // they already had.
    createVendorBillingDetail(
        expenseType, manpowerBillingTerm.getVendorCode(), createdExpenseBook);
    // New and existing books are saved together, so the in-place retag changes reach storage in
    // the same saveAll.
    createdExpenseBook.addAll(existingExpenseBooks);
    getService(expenseType).saveAll(createdExpenseBook);
  }

  /**
   * Builds a change log for each existing book whose OU/charge key is missing from the new
   * contract, or whose day falls after the new mapping's service end date. The || short-circuits,
   * so map.get(hash) is only dereferenced when the key is present. For example, a book on day 120
   * whose mapping ends on day 110 gets a log, and one on day 110 does not. The books themselves
   * are not modified here.
   */
  private List<ChangeLog> createChangeLogsAndDeleteBooks(
      ExpenseType expenseType,
      List<ManpowerBook> expenseBookList,
      List<String> hashes,
      Map<String, ManpowerBillingOuChargeMapping> map) {
    List<ChangeLog> deletedBooksChangeLogs = new ArrayList<>();
    expenseBookList.forEach(
        manpowerBook -> {
          // Uses the mapping overload of createHash; its key must match the (OU, charge type) keys
          // in hashes for the containment test to hold.
          String hash = createHash(manpowerBook.getManpowerBillingOuChargeMapping());
          if (!hashes.contains(hash)
              || manpowerBook.getDateId()
                  > getDaysLocalEpoch(map.get(hash).getServiceEndDate())) {
            deletedBooksChangeLogs.add(
                CommonUtils.getChangeLogForBook(
                    expenseType,
                    manpowerBook,
                    getService(expenseType).getChargeList(manpowerBook),
                    manpowerBook
                        .getManpowerBillingOuChargeMapping()
                        .getManpowerBillingTerm()
                        .getContractCode()));
          }
        });
    return deletedBooksChangeLogs;
  }

  /**
   * Retags each existing book whose key is still covered and whose day is on or before the new
   * mapping's service end. Books with attendance get their charges recomputed against the new
   * mapping and a change log holding two contract-code details: old code to "deleted", then
   * "deleted" to the new code. Books without attendance only move to the new mapping. Each
   * retagged book is marked non-orphan and re-run through prePersistStatusAndCharges, whose
   * transition result is discarded here. Other books are left untouched.
   */
  private List<ChangeLog> createChangeLogsAndRetagBooks(
      ExpenseType expenseType,
      List<ManpowerBook> manpowerBookList,
      List<String> hashes,
      ManpowerBillingTerm manpowerBillingTerm,
      Map<String, ManpowerBillingOuChargeMapping> map,
      String vendorCode) {
    List<ChangeLog> changeLogs = new ArrayList<>();
    manpowerBookList.forEach(
        manpowerBook -> {
          String hash =
              createHash(
                  manpowerBook.getManpowerBillingOuChargeMapping().getOuCode(),
                  manpowerBook.getManpowerBillingOuChargeMapping().getChargeType());
          if (hashes.contains(hash)) {
            Integer serviceEndDayId = getDaysLocalEpoch(map.get(hash).getServiceEndDate());
            if (manpowerBook.getDateId()
                <= serviceEndDayId) {
              // Attendance gates the recalculation; a book with null attendance has no labour
              // charge to rescale.
              BigDecimal attendance = manpowerBook.getAttendance();
              if (attendance != null) {
                List<ExpenseBookCharge> chargeList =
                    getService(expenseType).getChargeList(manpowerBook);
                List<ChangeLogComponent> changeLogComponents = new ArrayList<>();
                ChangeLogDetail deleteChangeLogDetail =
                    ChangeLogDetail.builder()
                        .fieldOldValue(
                            manpowerBook
                                .getManpowerBillingOuChargeMapping()
                                .getManpowerBillingTerm()
                                .getContractCode())
                        .fieldName("Contract code")
                        .fieldNewValue("deleted")
                        .build();
                ChangeLogDetail createChangeLogDetail =
                    ChangeLogDetail.builder()
                        .fieldOldValue("deleted")
                        .fieldName("Contract code")
                        .fieldNewValue(manpowerBillingTerm.getContractCode())
                        .build();
                ChangeLog changeLog =
                    ChangeLog.builder()
                        .bookCode(manpowerBook.getCode())
                        .bookStatus(manpowerBook.getStatus())
                        .expenseType(expenseType)
                        .build();
                // Updates each charge in place. Only fixed charges and automated adjustments
                // produce components; other charges keep their amount and are absent from the log.
                chargeList.forEach(
                    expenseBookCharge -> {
                      ChangeLogComponent changeLogComponent =
                          getChangeLogComponentAndUpdateCharge(
                              manpowerBook,
                              expenseBookCharge,
                              map.get(hash),
                              changeLog,
                              attendance,
                              manpowerBillingTerm);
                      if (changeLogComponent != null) {
                        changeLogComponents.add(changeLogComponent);
                      }
                    });
                // Summed after the in-place updates, so the total reflects the new amounts.
                BigDecimal totalCharge =
                    chargeList
                        .stream()
                        .map(ExpenseBookCharge::getChargeAmount)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                changeLog.setChangeLogComponents(changeLogComponents);
                changeLog.setChangeLogDetails(
                    Arrays.asList(deleteChangeLogDetail, createChangeLogDetail));
                // Net change is the new total minus the stored total, read before setTotalCharges
                // overwrites it two lines below. For example, a stored 1000.00 recomputed to
                // 1200.00 gives +200.00.
                changeLog.setChangeAmount(totalCharge.subtract(manpowerBook.getTotalCharges()));
                changeLogs.add(changeLog);
                manpowerBook.setTotalCharges(totalCharge);
              }
              // Moves the book to the new mapping even when attendance was null and no charges
              // changed.
              manpowerBook.setManpowerBillingOuChargeMapping(map.get(hash));
              manpowerBook.setIsOrphan(false);
              prePersistStatusAndCharges(expenseType, manpowerBook);
            }
          }
        });
    return changeLogs;
  }

  /**
   * Recomputes one charge of a retagged book. Fixed charges are rebuilt as rate × attendance ÷
   * factor, where factor comes from the day and the mapping's charge basis. Automated-adjustment
   * charges are zeroed. Any other charge returns null and is left unchanged. The component amount
   * is new minus old, computed before the charge is overwritten.
   */
  private ChangeLogComponent getChangeLogComponentAndUpdateCharge(
      ManpowerBook manpowerBook,
      ExpenseBookCharge expenseBookCharge,
      ManpowerBillingOuChargeMapping manpowerBillingOuChargeMapping,
      ChangeLog changeLog,
      BigDecimal attendance,
      ManpowerBillingTerm manpowerBillingTerm) {
    BigDecimal factor =
        getFactorBasisDateAndCharge(
            manpowerBook.getDateId(), manpowerBillingOuChargeMapping.getChargeBasis());
    // getIsFixedCharge is unboxed here, so a null flag throws NullPointerException.
    if (expenseBookCharge.getIsFixedCharge()) {
      // Example: rate 30000, attendance 2 and factor 30 give 2000.00. The result is rounded to 2
      // places with HALF_DOWN, so an exact half such as 0.125 becomes 0.12. A zero factor makes
      // divide throw ArithmeticException.
      BigDecimal labourCost =
          manpowerBillingOuChargeMapping
              .getChargeAmount()
              .multiply(attendance)
              .divide(factor, 2, RoundingMode.HALF_DOWN);
      ChangeLogComponent changeLogComponent =
          ChangeLogComponent.builder()
              .chargeType(expenseBookCharge.getChargeType())
              .changeAmount(labourCost.subtract(expenseBookCharge.getChargeAmount()))
              .isFixedCharge(true)
              .changeLog(changeLog)
              .build();
      expenseBookCharge.setChargeAmount(labourCost);
      return changeLogComponent;
    } else if (expenseBookCharge
        .getChargeType()
        .equals(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name())) {
      // Removing the adjustment is logged as the negation of its current amount; an adjustment of
      // 150.00 yields a component of -150.00 and is then set to zero.
      ChangeLogComponent changeLogComponent =
          ChangeLogComponent.builder()
              .chargeType(expenseBookCharge.getChargeType())
              .changeAmount(expenseBookCharge.getChargeAmount().negate())
              .isFixedCharge(false)
              .changeLog(changeLog)
              .build();
      expenseBookCharge.setChargeAmount(BigDecimal.ZERO);
      return changeLogComponent;
    }
    return null;
  }

  /**
   * Attaches a billing address to each book, returning early on an empty list so no remote calls
   * are made. It fetches the vendor's settings for this expense type and the state of every book's
   * site, one call each. Then, for each book, it builds an address DTO, takes the state from the
   * OU cache or falls back to the site's state, and stores the resulting address. Last, each
   * book's status is re-derived, since the address is one of the three inputs to
   * READY_FOR_BILLING.
   */
  private void createVendorBillingDetail(
      ExpenseType expenseType, String vendorCode, List<ManpowerBook> manpowerBooks) {
    if (CollectionUtils.isEmpty(manpowerBooks)) {
      return;
    }
    List<VendorSettingDTO> vendorSettingDTO =
        vmsServiceClient
            .getVendorSettings(
                cacheFactory.getBearerToken(),
                Collections.singleton(vendorCode),
                Collections.singleton(expenseType))
            .getResponse();
    // Site codes are passed as a list and may repeat across books on the same site.
    Map<String, String> siteMap =
        getStatesFromSiteCode(
            manpowerBooks
                .stream()
                .map(
                    manpowerBook ->
                        manpowerBook.getManpowerBillingOuChargeMapping().getSiteCode())
                .collect(Collectors.toList()));
    // should have only one vendor setting for expense type and vendor code.
    VendorSettingDTO vendorSettingDTO1 = vendorSettingDTO.get(0);
    manpowerBooks.forEach(
        manpowerBook -> {
          String siteCode = manpowerBook.getManpowerBillingOuChargeMapping().getSiteCode();
          BillingAddressDetailDTO billingAddressDetailDTO =
              CommonUtils.createBillingDetailDTO(
                  vendorSettingDTO1,
                  manpowerBook.getCode(),
                  vendorCode,
                  siteCode,
                  siteMap.get(siteCode));
          // The OU-level state takes precedence; the site's state is used only when the OU lookup
          // is blank (null, empty or whitespace).
          String state =
              stateCacheService.getStateByOu(
                  manpowerBook.getManpowerBillingOuChargeMapping().getOuCode());
          if (StringUtils.isBlank(state)) {
            state = siteMap.get(siteCode);
          }

          billingAddressDetailService.setDortavikStateAddress(
              vendorSettingDTO1, billingAddressDetailDTO, state);
          BillingAddressDetail billingAddressDetail =
              billingAddressDetailService.getOrCreateIfNotFound(billingAddressDetailDTO);
          manpowerBook.setBillingAddressDetail(billingAddressDetail);
        });
    // Runs after every address is set; a book becomes READY_FOR_BILLING only if it also has an
    // attendance sheet and attendance.
    manpowerBooks.forEach(this::checkAndUpdateDataMissing);
  }

  /**
   * Returns a map from site code to state from the vendor service; a site absent from the response
   * maps to null for callers.
   */
  private Map<String, String> getStatesFromSiteCode(List<String> siteCodes) {
    return vmsServiceClient
        .getSiteStateByCode(cacheFactory.getBearerToken(), siteCodes)
        .getResponse();
  }

  /**
   * Re-derives status only when it is null, DATA_MISSING or READY_FOR_BILLING; other statuses stay
   * as they are, but charges are still accumulated. Returns an EntityAction describing the status
   * change, with a null from-state when the book had no status, or null when nothing changed.
   * Callers decide whether to record it.
   */
  private EntityAction prePersistStatusAndCharges(
      ExpenseType expenseType, ManpowerBook manpowerBook) {
    // Captured before the recheck so a transition can be detected by comparing it with newStatus.
    BookStatus oldStatus = manpowerBook.getStatus();
    if (manpowerBook.getStatus() == null
        || Arrays.asList(DATA_MISSING, READY_FOR_BILLING).contains(manpowerBook.getStatus())) {
      checkAndUpdateDataMissingAndUpdateAttendance(expenseType, manpowerBook);
    }
    BookStatus newStatus = manpowerBook.getStatus();
    // Runs whatever the status, so totals are accumulated even for books in other states.
    expenseService.accumulateCharge(expenseType, manpowerBook);
    if (oldStatus != newStatus) {
      return EntityAction.builder()
          .entityType(getService(expenseType).getEntityType())
          .entityCode(manpowerBook.getCode())
          .toStateCode(newStatus.name())
          .fromStateCode(oldStatus != null ? oldStatus.name() : null)
          .build();
    }
    return null;
  }

  /**
   * Attaches any attendance sheet found for the book's key and day, using the vendor on the
   * mapping's billing term, before recomputing status, so a sheet uploaded earlier can promote the
   * book.
   */
  private void checkAndUpdateDataMissingAndUpdateAttendance(
      ExpenseType expenseType, ManpowerBook manpowerBook) {
    checkAndUpdateAttendanceSheet(
        expenseType,
        manpowerBook,
        manpowerBook.getManpowerBillingOuChargeMapping().getManpowerBillingTerm().getVendorCode());
    checkAndUpdateDataMissing(manpowerBook);
  }

  /**
   * READY_FOR_BILLING needs an attendance sheet, an attendance value and a billing address;
   * missing any one gives DATA_MISSING. For example, a book with attendance 3 and a sheet but no
   * address stays DATA_MISSING.
   */
  private void checkAndUpdateDataMissing(ManpowerBook manpowerBook) {
    if (manpowerBook.getAttendanceSheet() != null
        && manpowerBook.getAttendance() != null
        && manpowerBook.getBillingAddressDetail() != null) {
      manpowerBook.setStatus(READY_FOR_BILLING);
    } else {
      manpowerBook.setStatus(DATA_MISSING);
    }
  }

  /**
   * Creates a book for each (key, day) pair where the day is in the inclusive range, is not after
   * the mapping's service end, and has no existing book with the same key. Each new book gets its
   * day's attendance from the attendance service and goes through prePersistStatusAndCharges. The
   * collected transitions are recorded once after the loop, and the returned books are not yet
   * saved.
   */
  private List<ManpowerBook> createManpowerBooks(
      ExpenseType expenseType,
      Integer fromDateId,
      Integer toDateId,
      ManpowerBillingTerm manpowerBillingTerm,
      List<ManpowerBook> manpowerBooks,
      List<String> hashes,
      Map<String, ManpowerBillingOuChargeMapping> map,
      String vendorCode) {
    List<ManpowerBook> manpowerBookList = new ArrayList<>();
    List<EntityAction> entityActions = new ArrayList<>();
    Integer day = fromDateId;
    // Inclusive range: from 100 to 102 visits days 100, 101 and 102.
    while (day <= toDateId) {
      // The copy is needed because the lambda below can only capture an effectively final
      // variable.
      Integer finalDay = day;
      hashes.forEach(
          hash -> {
            Integer serviceEndDayId = getDaysLocalEpoch(map.get(hash).getServiceEndDate());
            if (finalDay <= serviceEndDayId) {
              // Linear search over the existing books for each pair, matching on key and day.
              ManpowerBook existingManpowerBook =
                  manpowerBooks
                      .stream()
                      .filter(
                          existingManpowerBook1 ->
                              createHash(
                                          existingManpowerBook1
                                              .getManpowerBillingOuChargeMapping()
                                              .getOuCode(),
                                          existingManpowerBook1
                                              .getManpowerBillingOuChargeMapping()
                                              .getChargeType())
                                      .equals(hash)
                                  && existingManpowerBook1.getDateId().equals(finalDay))
                      .findFirst()
                      .orElse(null);
              if (existingManpowerBook == null) {
                // Attendance for the whole range is fetched for each new book, and then only the
                // entry for finalDay is used. The charge type is read from the text after the
                // first underscore of the hash; ManpowerChargeType.valueOf throws
                // IllegalArgumentException if that text names no constant.
                List<Attendance> manpowerAttendanceList =
                    attendanceService.getAttendance(
                        vendorCode,
                        hash,
                        fromDateId,
                        toDateId,
                        expenseType,
                        InputType.ATTENDANCE,
                        ManpowerChargeType.valueOf(hash.substring(hash.indexOf("_") + 1)));
                // Collectors.toMap throws IllegalStateException if there are two records for one
                // day, and NullPointerException if any attendance value is null.
                Map<Integer, BigDecimal> attendance =
                    manpowerAttendanceList
                        .stream()
                        .collect(
                            toMap(Attendance::getDateId, Attendance::getAttendance));
                // A day with no record passes null attendance, which gives a book with no charges
                // and a zero total.
                ManpowerBook manpowerBook =
                    createManpowerBook(
                        expenseType,
                        finalDay,
                        manpowerBillingTerm,
                        map.get(hash),
                        attendance.get(finalDay),
                        vendorCode);
                EntityAction entityAction = prePersistStatusAndCharges(expenseType, manpowerBook);
                if (entityAction != null) {
                  entityActions.add(entityAction);
                }
                manpowerBookList.add(manpowerBook);
              }
            }
          });
      day = day + 1;
    }
    // Called even when no book was created, in which case the list is empty.
    entityApprovalService.recordTransitions(entityActions);
    return manpowerBookList;
  }

  /**
   * Builds an unsaved book in DATA_MISSING with the billing flag off. When attendance is known, it
   * adds a single DAILY_LABOUR_COST charge and stores the attendance; otherwise the charge list is
   * empty and the total is zero. Last, an attendance sheet for the book's key and day is attached
   * if one exists. The final status is left to prePersistStatusAndCharges.
   */
  private ManpowerBook createManpowerBook(
      ExpenseType expenseType,
      Integer dateId,
      ManpowerBillingTerm manpowerBillingTerm,
      ManpowerBillingOuChargeMapping manpowerBillingOuChargeMapping,
      BigDecimal attendance,
      String vendorCode) {
    ManpowerBook manpowerBook = getService(expenseType).getNewBook();
    manpowerBook.setBillingFlag(false);
    manpowerBook.setDateId(dateId);
    manpowerBook.setCode(
        getManpowerBookCode(
            expenseType,
            vendorCode,
            manpowerBillingOuChargeMapping.getOuCode(),
            manpowerBillingOuChargeMapping.getChargeType().name(),
            dateId));
    manpowerBook.setManpowerBillingOuChargeMapping(manpowerBillingOuChargeMapping);
    manpowerBook.setStatus(DATA_MISSING);
    manpowerBook.setIsOrphan(false);
    // create charges
    List<ExpenseBookCharge> chargeList = new ArrayList<>();
    BigDecimal factor =
        getFactorBasisDateAndCharge(dateId, manpowerBillingOuChargeMapping.getChargeBasis());
    if (attendance != null) {
      addDailyLabourCharge(
          expenseType, manpowerBook, chargeList, attendance, manpowerBillingOuChargeMapping, factor);
      manpowerBook.setAttendance(attendance);
    }
    getService(expenseType).setChargeList(manpowerBook, chargeList);
    // The sum of an empty charge list is BigDecimal.ZERO.
    manpowerBook.setTotalCharges(
        chargeList
            .stream()
            .map(ExpenseBookCharge::getChargeAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add));
    return checkAndUpdateAttendanceSheet(expenseType, manpowerBook, vendorCode);
  }

  /**
   * Fills in the attendance sheet only when the book has none, so a sheet already linked, such as
   * one set by uploadAttendanceSheet, is never replaced here. Returns the same book instance so
   * createManpowerBook can return it directly.
   */
  private ManpowerBook checkAndUpdateAttendanceSheet(
      ExpenseType expenseType, ManpowerBook manpowerBook, String vendorCode) {
    String hash =
        createHash(
            manpowerBook.getManpowerBillingOuChargeMapping().getOuCode(),
            manpowerBook.getManpowerBillingOuChargeMapping().getChargeType());
    AttendanceSheet attendanceSheet =
        attendanceService.getAttendanceSheet(
            vendorCode,
            hash,
            manpowerBook.getDateId(),
            expenseType,
            InputType.ATTENDANCE,
            manpowerBook.getManpowerBillingOuChargeMapping().getChargeType());
    if (attendanceSheet != null) {
      if (manpowerBook.getAttendanceSheet() == null) {
        manpowerBook.setAttendanceSheet(attendanceSheet);
      }
    }
    return manpowerBook;
  }

  private String getManpowerBookCode(
      ExpenseType expenseType,
      String vendorCode,
      String ouCode,
      String charge,
      Integer dateId) {
    // Pipe-separated expense-type code, OU, charge, vendor and day. For example, type code S, OU
    // OU1, charge DAY, vendor V9 and day 19000 give "S|OU1|DAY|V9|19000". createBooks looks books
    // up by this code, so changing the format makes existing books unfindable there.
    return String.format("%s|%s|%s|%s|%d", expenseType.getCode(), ouCode, charge, vendorCode, dateId);
  }

  @Transactional
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseType expenseType, ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
    return getService(expenseType).getBooksByFilter(expenseBookFilterDTO, page, size);
  }

  /**
   * Returns exactly one entry for each status listed by getSummaryStatusByExpenseType. Missing
   * statuses get a zero count and amount, and summaries for statuses outside that list are
   * dropped. toMap throws if the helper returns two summaries with the same status.
   */
  @Transactional
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
      ExpenseType expenseType, ExpenseBookFilterDTO expenseBookFilterDTO) {
    List<ExpenseBookSummaryDTO> summaryDTOList =
        getService(expenseType).getBookSummaryByFilter(expenseBookFilterDTO);
    Map<BookStatus, ExpenseBookSummaryDTO> statusVsSummary =
        summaryDTOList
            .stream()
            .collect(toMap(ExpenseBookSummaryDTO::getStatus, dto -> dto));
    Map<BookStatus, ExpenseBookSummaryDTO> finalMap = new HashMap<>();
    for (BookStatus status : BookStatus.getSummaryStatusByExpenseType(expenseType)) {
      if (!statusVsSummary.containsKey(status)) {
        finalMap.put(
            status,
            ExpenseBookSummaryDTO.builder()
                .count(0L)
                .status(status)
                .amount(BigDecimal.ZERO)
                .build());
      } else {
        finalMap.put(status, statusVsSummary.get(status));
      }
    }
    return finalMap;
  }

  public List<ProvisionSummaryDTO> getProvisionAmount(
      Long fromDayId, Long toDayId, Set<BookStatus> statuses, ExpenseType expenseType) {
    return getService(expenseType).getProvisionAmount(fromDayId, toDayId, statuses);
  }

  /**
   * Re-points the billing address of every unbilled book of the vendor after a vendor-setting
   * change. Site states are looked up once for the distinct site codes, and addresses are resolved
   * per state. A book changes only when its current address hash differs from the resolved one,
   * and only changed books are saved. A book with no current address, or whose state resolves to
   * no address, throws NullPointerException in the comparison.
   */
  @Transactional
  public void handleVendorSettingUpdateEvent(
      ExpenseType expenseType, VendorSettingDTO vendorSettingDTO) {
    List<ManpowerBook> manpowerBooks =
        getService(expenseType)
            .getByVendorCodeAndStatusIn(vendorSettingDTO.getVendorCode(), unbilledStatus());
    List<ManpowerBook> updatedManpowerBooks = new ArrayList<>();
    // Collecting into a set removes duplicate site codes before the remote call.
    Set<String> siteCodes =
        manpowerBooks
            .stream()
            .map(
                securityBook -> securityBook.getManpowerBillingOuChargeMapping().getSiteCode())
            .collect(Collectors.toSet());
    Map<String, String> siteCodeVsState = getStatesFromSiteCode(new ArrayList<>(siteCodes));
    Map<String, BillingAddressDetail> stateVsBillingAddressDetailMap =
        billingAddressDetailService.getServiceStateCodeVSBillingAddressByVendorSettingDTO(
            vendorSettingDTO, new HashSet<>(siteCodeVsState.values()));
    manpowerBooks.forEach(
        securityBook -> {
          BillingAddressDetail billingAddressDetail =
              stateVsBillingAddressDetailMap.get(
                  siteCodeVsState.get(
                      securityBook.getManpowerBillingOuChargeMapping().getSiteCode()));
          if (!securityBook
              .getBillingAddressDetail()
              .getHashString()
              .equals(billingAddressDetail.getHashString())) {
            securityBook.setBillingAddressDetail(billingAddressDetail);
            updatedManpowerBooks.add(securityBook);
          }
        });
    // Receives only the changed books; the list may be empty.
    getService(expenseType).saveAll(updatedManpowerBooks);
  }

  public ExpenseBook getBookByCode(ExpenseType expenseType, String code) {
    return getService(expenseType).getBookByCode(code);
  }

  public ManpowerBook getBookByDayIdServiceTypeContractCodeAndOuCode(
      Integer dayId,
      ManpowerChargeType manpowerChargeType,
      String contract,
      String ouCode,
      ExpenseType expenseType) {
    return getService(expenseType)
        .getBookByDayIdAndServiceTypeAndContractCodeAndOuCode(
            dayId, manpowerChargeType, contract, ouCode);
  }

  /**
   * Callers must pass a ManpowerBook; other ExpenseBook subtypes throw ClassCastException. At most
   * one transition is recorded before the single book is saved.
   */
  @Transactional
  public void prePersistAndSave(ExpenseType expenseType, ExpenseBook expenseBook) {
    ManpowerBook manpowerBook = (ManpowerBook) expenseBook;
    EntityAction entityAction = prePersistStatusAndCharges(expenseType, manpowerBook);
    if (entityAction != null) {
      entityApprovalService.recordTransition(entityAction);
    }
    getService(expenseType).saveAll(Collections.singletonList(manpowerBook));
  }

  @Transactional
  public void populateSectionHeaderDetails(
      ExpenseType expenseType,
      BookDetailSectionHeader header,
      String bookCode,
      BookDetailSummaryRowDTO bookDetailSummaryRowDTO) {
    getService(expenseType).populateSectionHeaderDetails(header, bookCode, bookDetailSummaryRowDTO);
  }

  /**
   * Stores the uploaded sheet first, then links it to every book of the vendor, OU and charge type
   * in the upload's date range and re-derives their status. Transitions are recorded before the
   * books are saved.
   */
  @Transactional
  public void uploadAttendanceSheet(AttendanceSheetUploadDTO uploadDTO) {
    AttendanceSheet attendanceSheet = attendanceService.uploadAttendanceSheet(uploadDTO);
    List<ManpowerBook> manpowerBooks =
        getService(uploadDTO.getExpenseType())
            .getByDateAndVendorAndOuCodeAndChargeType(
                getDaysLocalEpoch(uploadDTO.getFromDate()),
                getDaysLocalEpoch(uploadDTO.getToDate()),
                uploadDTO.getVendorCode(),
                uploadDTO.getOuCode(),
                uploadDTO.getManpowerChargeType());
    List<EntityAction> entityActions = new ArrayList<>();
    manpowerBooks.forEach(
        manpowerBook -> {
          // Set unconditionally, unlike checkAndUpdateAttendanceSheet, so any sheet the book had
          // before is overwritten.
          manpowerBook.setAttendanceSheet(attendanceSheet);
          EntityAction entityAction =
              prePersistStatusAndCharges(uploadDTO.getExpenseType(), manpowerBook);
          if (entityAction != null) {
            entityActions.add(entityAction);
          }
        });
    entityApprovalService.recordTransitions(entityActions);
    getService(uploadDTO.getExpenseType()).saveAll(manpowerBooks);
  }

  /**
   * Stores the month's attendance, then reconciles each book of the vendor, OU and charge type
   * within that month. Books with no attendance get a fresh labour charge; books whose attendance
   * differs have their charges rescaled and get a change log; books with equal attendance are left
   * alone. All the books are then re-run through prePersistStatusAndCharges and saved.
   */
  @Transactional
  public void uploadAttendance(AttendanceDTO attendanceDTO) {
    attendanceService.uploadAttendance(attendanceDTO);
    DateTime month = new DateTime(attendanceDTO.getMonth());
    // The range starts on day 1 of the given month and ends one month later minus a day; for 1
    // March it spans 1 to 31 March.
    Long startingDate = month.withDayOfMonth(1).getMillis();
    Long endDate = month.plusMonths(1).minusDays(1).getMillis();
    List<ManpowerBook> manpowerBooks =
        getService(attendanceDTO.getExpenseType())
            .getByDateAndVendorAndOuCodeAndChargeType(
                getDaysLocalEpoch(startingDate),
                getDaysLocalEpoch(endDate),
                attendanceDTO.getVendorCode(),
                attendanceDTO.getOuCode(),
                attendanceDTO.getChargeType());
    List<AttendanceSheetExcelDTO> monthlyAttendance = attendanceDTO.getMonthlyAttendance();
    // Keyed by day id; a later row for the same day overwrites an earlier one.
    Map<Integer, BigDecimal> attendanceMap = new HashMap<>();
    monthlyAttendance.forEach(
        attendanceSheetExcelDTO -> {
          attendanceMap.put(
              getDaysLocalEpoch(attendanceSheetExcelDTO.getDate()),
              attendanceSheetExcelDTO.getAttendance());
        });
    List<ChangeLog> changeLogs = new ArrayList<>();
    manpowerBooks.forEach(
        manpowerBook -> {
          // A day absent from the upload gives null attendance, and both branches then leave the
          // book's charges unchanged: createManpowerBookCharges and updateManpowerBookCharges each
          // do nothing for null.
          if (manpowerBook.getAttendance() == null) {
            createManpowerBookCharges(
                attendanceDTO.getExpenseType(),
                manpowerBook,
                attendanceMap.get(manpowerBook.getDateId()));
          } else if (!manpowerBook
              .getAttendance()
              .equals(attendanceMap.get(manpowerBook.getDateId()))) {
            ChangeLog changeLog =
                updateManpowerBookCharges(
                    attendanceDTO.getExpenseType(),
                    manpowerBook,
                    attendanceMap.get(manpowerBook.getDateId()));
            if (changeLog != null) {
              changeLogs.add(changeLog);
            }
          }
        });
    // Logs are saved before statuses are recomputed, so each log holds the book status from before
    // this upload.
    changeLogService.saveAll(changeLogs);
    List<EntityAction> entityActions = new ArrayList<>();
    manpowerBooks.forEach(
        manpowerBook -> {
          EntityAction entityAction =
              prePersistStatusAndCharges(attendanceDTO.getExpenseType(), manpowerBook);
          if (entityAction != null) {
            entityActions.add(entityAction);
          }
        });
    entityApprovalService.recordTransitions(entityActions);
    getService(attendanceDTO.getExpenseType()).saveAll(manpowerBooks);
  }

  /**
   * Rescales an existing book to a new attendance. The DAILY_LABOUR_COST charge becomes old amount
   * × new attendance ÷ old attendance, automated adjustments are zeroed, and other charges are
   * left alone. The log amount is the sum of the component changes. Returns null when attendance
   * is null.
   */
  private ChangeLog updateManpowerBookCharges(
      ExpenseType expenseType, ManpowerBook manpowerBook, BigDecimal attendance) {
    if (attendance != null) {
      List<ExpenseBookCharge> manpowerBookCharges =
          getService(expenseType).getChargeList(manpowerBook);
      BigDecimal originalAttendance = manpowerBook.getAttendance();
      ChangeLogDetail changeLogDetail =
          ChangeLogDetail.builder()
              .fieldName("Attendance")
              .fieldNewValue(attendance.toString())
              .fieldOldValue(manpowerBook.getAttendance().toString())
              .build();
      List<ChangeLogComponent> components = new ArrayList<>();
      manpowerBookCharges.forEach(
          manpowerBookCharge -> {
            if ("DAILY_LABOUR_COST".equals(manpowerBookCharge.getChargeType())) {
              // Example: 600.00 at attendance 3 moving to 5 gives 1000.00 and a component of
              // +400.00. Rounded to 2 places with HALF_DOWN; a stored attendance of zero makes
              // divide throw ArithmeticException.
              BigDecimal newCharge =
                  manpowerBookCharge
                      .getChargeAmount()
                      .multiply(attendance)
                      .divide(originalAttendance, 2, RoundingMode.HALF_DOWN);
              ChangeLogComponent changeLogComponent =
                  ChangeLogComponent.builder()
                      .isFixedCharge(true)
                      .changeAmount(newCharge.subtract(manpowerBookCharge.getChargeAmount()))
                      .chargeType(manpowerBookCharge.getChargeType())
                      .build();
              manpowerBookCharge.setChargeAmount(newCharge);
              components.add(changeLogComponent);
            } else if (manpowerBookCharge
                .getChargeType()
                .equals(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name())) {
              ChangeLogComponent changeLogComponent =
                  ChangeLogComponent.builder()
                      .isFixedCharge(false)
                      .changeAmount(manpowerBookCharge.getChargeAmount().negate())
                      .chargeType(manpowerBookCharge.getChargeType())
                      .build();
              manpowerBookCharge.setChargeAmount(BigDecimal.ZERO);
              components.add(changeLogComponent);
            }
          });
      // Set only after the change detail and the rescaling have read the old attendance.
      manpowerBook.setAttendance(attendance);
      manpowerBook.setTotalCharges(
          manpowerBookCharges
              .stream()
              .map(ExpenseBookCharge::getChargeAmount)
              .reduce(BigDecimal.ZERO, BigDecimal::add));
      // check attendance sheet and update
      checkAndUpdateAttendanceSheet(
          expenseType,
          manpowerBook,
          manpowerBook
              .getManpowerBillingOuChargeMapping()
              .getManpowerBillingTerm()
              .getVendorCode());
      // The change amount is the sum of the components, which can differ from the change in total
      // charges only through charges that produced no component.
      return ChangeLog.builder()
          .changeAmount(
              components
                  .stream()
                  .map(ChangeLogComponent::getChangeAmount)
                  .reduce(BigDecimal.ZERO, BigDecimal::add))
          .changeLogComponents(components)
          .changeLogDetails(Collections.singletonList(changeLogDetail))
          .bookStatus(manpowerBook.getStatus())
          .expenseType(expenseType)
          .bookCode(manpowerBook.getCode())
          .build();
    }
    return null;
  }

  /**
   * Creates the labour charge for a book that had no attendance. setChargeList receives a list
   * holding only the new charge, and the total is recomputed from that list. Does nothing when
   * attendance is null.
   */
  public void createManpowerBookCharges(
      ExpenseType expenseType, ManpowerBook manpowerBook, BigDecimal attendance) {
    if (attendance != null) {
      List<ExpenseBookCharge> chargeList = new ArrayList<>();
      ManpowerBillingOuChargeMapping manpowerBillingOuChargeMapping =
          manpowerBook.getManpowerBillingOuChargeMapping();
      BigDecimal factor =
          getFactorBasisDateAndCharge(
              manpowerBook.getDateId(),
              manpowerBook.getManpowerBillingOuChargeMapping().getChargeBasis());
      addDailyLabourCharge(
          expenseType, manpowerBook, chargeList, attendance, manpowerBillingOuChargeMapping, factor);
      getService(expenseType).setChargeList(manpowerBook, chargeList);
      manpowerBook.setAttendance(attendance);
      manpowerBook.setTotalCharges(
          chargeList
              .stream()
              .map(ExpenseBookCharge::getChargeAmount)
              .reduce(BigDecimal.ZERO, BigDecimal::add));
      // check attendance sheet and update
      checkAndUpdateAttendanceSheet(
          expenseType,
          manpowerBook,
          manpowerBook
              .getManpowerBillingOuChargeMapping()
              .getManpowerBillingTerm()
              .getVendorCode());
    }
  }

  /**
   * Appends one DAILY_LABOUR_COST charge worth rate × attendance ÷ factor, rounded to 2 places
   * with HALF_DOWN; rate 900, attendance 1 and factor 30 give 30.00. The charge object comes from
   * the helper for the given book.
   */
  private void addDailyLabourCharge(
      ExpenseType expenseType,
      ManpowerBook manpowerBook,
      List<ExpenseBookCharge> chargeList,
      BigDecimal currentAttendance,
      ManpowerBillingOuChargeMapping manpowerBillingOuChargeMapping,
      BigDecimal factor) {
    BigDecimal labourCost =
        manpowerBillingOuChargeMapping
            .getChargeAmount()
            .multiply(currentAttendance)
            .divide(factor, 2, RoundingMode.HALF_DOWN);
    ExpenseBookCharge dailyLabourCost = getService(expenseType).getNewManpowerBookCharge(manpowerBook);
    dailyLabourCost.setChargeType("DAILY_LABOUR_COST");
    dailyLabourCost.setChargeAmount(labourCost);
    dailyLabourCost.setIsFixedCharge(true);
    dailyLabourCost.setRemarks(null);
    chargeList.add(dailyLabourCost);
  }

  /**
   * Splits a book's charges for display. DAILY_LABOUR_COST becomes the cost per labour, and if
   * there are several, the last one wins. All other charges go into otherCharges, with the charge
   * type used as both reason and type and the amount as plain text. An unknown code throws
   * ExpenseBillingException.
   */
  @Transactional
  public FaujiBookFixedChargeDTO getFixedCharges(ExpenseType expenseType, String bookCode) {
    ManpowerBook manpowerBook = (ManpowerBook) getService(expenseType).getBookByCode(bookCode);
    if (manpowerBook == null) {
      throw new ExpenseBillingException("Invalid code");
    }
    FaujiBookFixedChargeDTO faujiBookFixedChargeDTO =
        FaujiBookFixedChargeDTO.builder().otherCharges(new ArrayList<>()).build();
    List<ExpenseBookCharge> manpowerBookCharges =
        getService(expenseType).getChargeList(manpowerBook);
    manpowerBookCharges.forEach(
        faujiBookCharge -> {
          if ("DAILY_LABOUR_COST".equals(faujiBookCharge.getChargeType())) {
            faujiBookFixedChargeDTO.setCostPerLabour(faujiBookCharge.getChargeAmount());
          } else {
            faujiBookFixedChargeDTO
                .getOtherCharges()
                .add(
                    FaujiAdditionalChargeDTO.builder()
                        .chargeAmount(faujiBookCharge.getChargeAmount().toPlainString())
                        .chargeReason(faujiBookCharge.getChargeType())
                        .chargeType(faujiBookCharge.getChargeType())
                        .build());
          }
        });
    return faujiBookFixedChargeDTO;
  }

  /**
   * Converts the book's stored address to a DTO and stamps it with the book code and the vendor
   * from the mapping's billing term; an unknown code throws.
   */
  @Transactional
  public BillingAddressDetailDTO getBookBillingAddressDTO(ExpenseType expenseType, String bookCode) {
    ManpowerBook manpowerBook =
        (ManpowerBook) getService(expenseType)
            .getBookByCode(bookCode);
    if (manpowerBook == null) {
      throw new ExpenseBillingException("Invalid security book code " + bookCode);
    }
    BillingAddressDetailDTO billingAddressDetailDTO =
        billingAddressDetailService.convert(manpowerBook.getBillingAddressDetail());
    billingAddressDetailDTO.setBookCode(bookCode);
    billingAddressDetailDTO.setVendorCode(
        manpowerBook
            .getManpowerBillingOuChargeMapping()
            .getManpowerBillingTerm()
            .getVendorCode());
    return billingAddressDetailDTO;
  }

  @Transactional
  public AdjustmentChargeListDTO getAdjustmentCharges(ExpenseType expenseType, String bookCode) {
    return getService(expenseType).getAdjustmentCharges(bookCode);
  }

  /**
   * Filters books by the given codes with null page and size, then re-collects the lite DTOs into
   * a new list for the helper service to build invoicing components.
   */
  @Transactional
  public List<InvoicingComponentDTO> readManpowerComponents(
      ExpenseType expenseType, List<String> codes) {
    List<ManpowerBookLiteDTO> manpowerBookLiteDTOS =
        getService(expenseType)
            .getBookListByFilter(
                CommonUtils.createFilterForInvoicingComponents(codes), null, null);
    return expenseBookHelperService.getManpowerComponents(
        manpowerBookLiteDTOS.stream().map(e -> e).collect(Collectors.toList()));
  }

  /**
   * For each active billing term on dateId, fetched in pages of 10, creates a book for every
   * mapping whose service end is not before dateId and whose book code does not exist yet. New
   * books start at a zero total with the billing flag off, run through prePersistStatusAndCharges,
   * and then get billing addresses per vendor. Transitions and books are written once at the end,
   * inside this transaction.
   */
  @Transactional
  public void createBooks(ExpenseType expenseType, Integer dateId) {
    int pageNumber = 0;
    int pageSize = 10;
    List<ManpowerBook> manpowerBooks = new ArrayList<>();
    List<EntityAction> entityActions = new ArrayList<>();
    Page<ManpowerBillingTerm> housekeepingPage =
        manpowerBillingTermService.getActiveBillingTerm(
            dateId, expenseType, PageRequest.of(pageNumber, pageSize));
    // The do-while handles the first page before any check. The next page is fetched after each
    // pass, and the loop goes on while the page number does not exceed the reported total pages.
    do {
      for (ManpowerBillingTerm manpowerBillingTerm : housekeepingPage) {
        List<ManpowerBook> vendorBooks = new ArrayList<>();
        manpowerBillingTerm
            .getManpowerBillingOuChargeMappingList()
            .forEach(
                manpowerBillingOuChargeMapping -> {
                  // A mapping whose service end is on dateId itself still gets a book; one that
                  // ended the day before does not.
                  if (dateId
                      <= getDaysLocalEpoch(manpowerBillingOuChargeMapping.getServiceEndDate())) {
                    String bookCode =
                        getManpowerBookCode(
                            expenseType,
                            manpowerBillingOuChargeMapping
                                .getManpowerBillingTerm()
                                .getVendorCode(),
                            manpowerBillingOuChargeMapping.getOuCode(),
                            manpowerBillingOuChargeMapping.getChargeType().name(),
                            dateId);
                    // Existence is checked by code, so running again for the same day creates no
                    // new books for mappings that already have one.
                    if (getService(expenseType).getBookByCode(bookCode) == null) {
                      ManpowerBook manpowerBook = getService(expenseType).getNewBook();
                      manpowerBook.setIsOrphan(false);
                      manpowerBook.setStatus(DATA_MISSING);
                      manpowerBook.setManpowerBillingOuChargeMapping(manpowerBillingOuChargeMapping);
                      manpowerBook.setCode(bookCode);
                      manpowerBook.setDateId(dateId);
                      manpowerBook.setTotalCharges(BigDecimal.ZERO);
                      manpowerBook.setBillingFlag(false);
                      EntityAction entityAction =
                          prePersistStatusAndCharges(expenseType, manpowerBook);
                      if (entityAction != null) {
                        entityActions.add(entityAction);
                      }
                      vendorBooks.add(manpowerBook);
                    }
                  }
                });
        // Addresses are attached per term, which means one vendor-settings call for each term with
        // new books; a term with no new books returns early without remote calls.
        createVendorBillingDetail(expenseType, manpowerBillingTerm.getVendorCode(), vendorBooks);
        log.info("Added housekeeping books for : {}", manpowerBillingTerm.getVendorCode());
        manpowerBooks.addAll(vendorBooks);
      }
      pageNumber += 1;
      housekeepingPage =
          manpowerBillingTermService.getActiveBillingTerm(
              dateId, expenseType, PageRequest.of(pageNumber, pageSize));
    } while (pageNumber <= housekeepingPage.getTotalPages());
    // Transitions are recorded before the books are saved, all within the same transaction.
    entityApprovalService.recordTransitions(entityActions);
    getService(expenseType).saveAll(manpowerBooks);
  }
}
