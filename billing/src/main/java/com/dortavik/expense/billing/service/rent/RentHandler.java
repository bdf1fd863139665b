/*
 * Handles every rent expense type for the billing service. At startup it registers itself for five
 * rent types. It then reacts to contract activation, expiration and discard events by saving the
 * new billing terms and then regenerating, extending or orphaning the rent books those terms
 * cover. Activation is the heavy path: it snapshots each existing book's total, fixed charges and
 * summed automated adjustment, lets RentBookService rebuild the books, then diffs old against new
 * to write change logs. The remaining methods delegate book lookup, filtering, summaries, charge
 * creation and provision queries to RentBookService, or derive codes and date ids by slicing the
 * book code string.
 */
package com.dortavik.expense.billing.service.rent;

import com.google.common.collect.Sets;
import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractDTO;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.RentBookLiteDTO;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.expense.billing.entity.mysql.RentBook;
import com.dortavik.expense.billing.entity.mysql.RentBookCharge;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseHandler;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.expense.billing.utils.BillingComponentUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RentHandler implements ExpenseHandler {

  private static final Logger log = LoggerFactory.getLogger(RentHandler.class);

  /**
   * Registry that routes expense types to handlers; init adds this handler to it.
   */
  @Autowired
  private ExpenseHandlerRegistry accountHandlerRegistry;

  @Autowired
  private RentBookService rentBookService;

  @Autowired
  private ChangeLogService changeLogService;

  @Autowired
  private RentBillingTermService rentBillingTermService;

  @Autowired
  private EntityApprovalService entityApprovalService;

  @Autowired
  private ICacheFactory cacheFactory;

  /**
   * Runs once after injection, when the registry field is set, and maps the five rent expense
   * types to this single handler.
   */
  @PostConstruct
  public void init() {
    accountHandlerRegistry.registerHandler(ExpenseType.OFFICE_RENT, this);
    accountHandlerRegistry.registerHandler(ExpenseType.PARKING_RENT, this);
    accountHandlerRegistry.registerHandler(ExpenseType.MAINTENANCE_RENT, this);
    accountHandlerRegistry.registerHandler(ExpenseType.EQUIPMENT_RENT, this);
    accountHandlerRegistry.registerHandler(ExpenseType.RESIDENTIAL_RENT, this);
  }

  /**
   * Terms are saved first because the returned term supplies the date range and the codes that
   * every later lookup uses. The steps run in a required order: snapshot the old books,
   * regenerate, diff, orphan, save logs.
   */
  @Override
  public void handleContractActivationEvent(VendorContractDTO vendorContractDTO) {
    // Expects a RentContractDTO, matching getContractDTODeserializationClass; any other subtype
    // fails here with ClassCastException.
    RentContractDTO rentContractDTO = (RentContractDTO) vendorContractDTO;
    RentBillingTerm rentBillingTerm = rentBillingTermService.updateBillingTerms(rentContractDTO);
    Long fromDate = rentBillingTerm.getEffectiveDate();
    // When a possession date is set, it replaces the effective date as the start of the book
    // range.
    if (rentBillingTerm.getPossessionDate() != null) {
      fromDate = rentBillingTerm.getPossessionDate();
    }
    Long toDate = rentBillingTerm.getExpiryDate();
    // Start of the current month in IST, moved RENT_MAX_MONTHS_ADVANCE months ahead, minus one
    // day. With the value 3 in month M this gives midnight on the last day of month M+2.
    Long maxToDate = DateTime.now()
        .withZone(DurationConstants.IST)
        .withDayOfMonth(1)
        .withMillisOfDay(0)
        .plusMonths(Constants.RENT_MAX_MONTHS_ADVANCE)
        .minusDays(1)
        .getMillis();
    // A contract expiring before the cap keeps its own expiry; a later one is cut back to
    // maxToDate.
    if (toDate > maxToDate) {
      toDate = maxToDate;
    }
    // The book queries take day ids counted from the local epoch, while updateBooksForDates below
    // takes the millisecond values.
    Integer fromDateId = DurationUtils.getDaysLocalEpoch(fromDate);
    Integer toDateId = DurationUtils.getDaysLocalEpoch(toDate);
    // Snapshots keyed by book code, taken before regeneration: the old total, the term the book
    // was linked to, and, per charge type, the fixed amount plus the summed automated adjustment.
    Map<String, BigDecimal> oldCharges = new HashMap<>();
    Map<String, RentBillingTerm> oldContracts = new HashMap<>();
    Map<String, Map<String, BigDecimal>> fixedChargeMap = new HashMap<>();
    List<RentBook> oldBooks = rentBookService.getBooksForDatesByReferenceCodeAndExcludeOrphans(
        fromDateId, toDateId, rentBillingTerm.getReferenceCode());
    oldBooks.forEach(
        oldBook -> {
          // A book flagged for billing aborts the event with an exception before any book is
          // regenerated or orphaned, though the terms have already been saved above.
          if (Boolean.TRUE.equals(oldBook.getBillingFlag())) {
            throw new ExpenseBillingException(
                String.format("ExpenseBook[%s] is under the process of billing", oldBook.getCode()));
          }
          // Seeds the automated adjustment entry at zero, so the add in the adjustment branch
          // starts from zero and buildChangeLogComponents has a baseline for that type.
          fixedChargeMap
              .computeIfAbsent(oldBook.getCode(), k -> new HashMap<>())
              .putIfAbsent(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name(), BigDecimal.ZERO);
          oldCharges.put(oldBook.getCode(), oldBook.getTotalCharges());
          oldContracts.put(oldBook.getCode(), oldBook.getRentBillingVendorMapping().getRentBillingTerm());
          oldBook
              .getRentBookCharges()
              .forEach(
                  fixedCharge -> {
                    // For fixed charges only the first amount seen per type is kept, because
                    // computeIfAbsent does not sum duplicates. Non-fixed automated adjustments are
                    // summed instead (100 and -30 give 70). Other non-fixed charges are ignored.
                    if (fixedCharge.getIsFixedCharge()) {
                      fixedChargeMap
                          .computeIfAbsent(oldBook.getCode(), k -> new HashMap<>())
                          .computeIfAbsent(
                              fixedCharge.getChargeType(), k -> fixedCharge.getChargeAmount());
                    } else if (fixedCharge
                        .getChargeType()
                        .equalsIgnoreCase(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name())) {
                      fixedChargeMap
                          .get(oldBook.getCode())
                          .put(
                              fixedCharge.getChargeType(),
                              fixedChargeMap.get(oldBook.getCode()).get(fixedCharge.getChargeType())
                                  .add(fixedCharge.getChargeAmount()));
                    }
                  });
        });
    // Rebuilds the books over the (possibly capped) millisecond range from the new term; the
    // totals on the returned books are compared below.
    List<RentBook> updatedBooks =
        rentBookService.updateBooksForDates(fromDate, toDate, rentBillingTerm);
    Map<String, List<ChangeLogDetail>> changeLogDetails = new HashMap<>();
    // One list of billing component differences per old contract code, made by converting the old
    // term and diffing it with the incoming contract; books that shared an old contract share the
    // same list.
    oldContracts.entrySet().stream().map(Map.Entry::getValue).forEach(oldRentBillingTerm -> {
      if (!changeLogDetails.containsKey(oldRentBillingTerm.getContractCode())) {
        changeLogDetails.put(oldRentBillingTerm.getContractCode(), BillingComponentUtils
            .getBillingComponentChanges(rentBillingTermService.convert(oldRentBillingTerm), rentContractDTO));
      }
    });
    // Only books that existed before regeneration and whose total changed get a change log; new
    // books missing from oldCharges and books with the same total are skipped.
    List<ChangeLog> changeLogs =
        updatedBooks.stream()
            .filter(
                updatedBook ->
                    oldCharges.containsKey(updatedBook.getCode())
                        && oldCharges.get(updatedBook.getCode()).compareTo(updatedBook.getTotalCharges()) != 0)
            .map(
                updatedBook -> {
                  // Positive when the total rose: an old total of 1000 and a new one of 1200 give
                  // 200.
                  BigDecimal changeAmount =
                      updatedBook
                          .getTotalCharges()
                          .subtract(oldCharges.get(updatedBook.getCode()));
                  return ChangeLog.builder()
                      .changeAmount(changeAmount)
                      .bookCode(updatedBook.getCode())
                      .bookStatus(updatedBook.getStatus())
                      .changeLogComponents(
                          buildChangeLogComponents(
                              updatedBook, fixedChargeMap.get(updatedBook.getCode())))
                      .expenseType(vendorContractDTO.getExpenseType())
                      .changeLogDetails(changeLogDetails.get(oldContracts.get(updatedBook.getCode()).getContractCode()))
                      .build();
                })
            .collect(Collectors.toList());
    // Uses the same day range as the snapshot; books of this contract outside it that are still in
    // an orphan-applicable status are marked orphan.
    List<RentBook> orphanBooks =
        rentBookService.getByDateIdNotBetweenAndContractCodeAndStatusIn(
            fromDateId,
            toDateId,
            rentBillingTerm.getContractCode(),
            rentBookService.orphanApplicableStatus());
    rentBookService.markBooksOrphan(orphanBooks);
    // Saved last, after books are regenerated and orphans are marked.
    changeLogService.saveAll(changeLogs);
  }

  /**
   * Compares one regenerated book's charges with the snapshot taken for it and returns one
   * component per changed fixed charge type, one for the automated adjustment total if it moved,
   * and a negative component for each snapshot type the new book lacks. Callers pass only books
   * present in the snapshot, so the map exists and holds the automated adjustment key.
   */
  private List<ChangeLogComponent> buildChangeLogComponents(
      RentBook updatedBook, Map<String, BigDecimal> oldChargeAmounts) {
    List<ChangeLogComponent> components = new ArrayList<>();
    // Starts with the automated adjustment type, so the removal pass below never reports it as a
    // dropped fixed charge.
    Set<String> updatedChargeTypes =
        Sets.newHashSet(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name());
    // A one-element array lets the lambda accumulate into a value it cannot reassign.
    BigDecimal[] autoAdjustmentCharge = new BigDecimal[] {BigDecimal.ZERO};
    updatedBook
        .getRentBookCharges()
        .forEach(
            rentBookCharge -> {
              if (rentBookCharge.getIsFixedCharge()) {
                BigDecimal changeAmount = BigDecimal.ZERO;
                // Old 500 and new 550 for a type give +50; a type absent from the snapshot gives
                // its full amount; equal amounts give zero and add no component.
                if (oldChargeAmounts.containsKey(rentBookCharge.getChargeType())
                    && oldChargeAmounts
                        .get(rentBookCharge.getChargeType())
                        .compareTo(rentBookCharge.getChargeAmount())
                        != 0) {
                  changeAmount =
                      rentBookCharge
                          .getChargeAmount()
                          .subtract(oldChargeAmounts.get(rentBookCharge.getChargeType()));
                } else if (!oldChargeAmounts.containsKey(rentBookCharge.getChargeType())) {
                  changeAmount = rentBookCharge.getChargeAmount();
                }
                if (changeAmount.compareTo(BigDecimal.ZERO) != 0) {
                  components.add(
                      ChangeLogComponent.builder()
                          .isFixedCharge(rentBookCharge.getIsFixedCharge())
                          .chargeType(rentBookCharge.getChargeType())
                          .changeAmount(changeAmount)
                          .build());
                }
                // Recorded even when the amount is unchanged, so the type is not treated as
                // removed below.
                updatedChargeTypes.add(rentBookCharge.getChargeType());
              } else if (rentBookCharge
                  .getChargeType()
                  .equalsIgnoreCase(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name())) {
                autoAdjustmentCharge[0] =
                    autoAdjustmentCharge[0].add(rentBookCharge.getChargeAmount());
              }
            });
    // Old adjustments summing to 70 and new ones summing to 40 give a component of -30; equal sums
    // add nothing.
    if (autoAdjustmentCharge[0].compareTo(
            oldChargeAmounts.get(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name()))
        != 0) {
      components.add(
          ChangeLogComponent.builder()
              .isFixedCharge(false)
              .chargeType(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name())
              .changeAmount(
                  autoAdjustmentCharge[0].subtract(
                      oldChargeAmounts.get(AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.name())))
              .build());
    }
    // Charges present in the old book but not in the updated book are added to the change
    // with a negative value.
    Set<String> oldChargeTypes = new HashSet<>(oldChargeAmounts.keySet());
    // What remains are types only in the snapshot: an old fixed charge of 200 that is gone from
    // the new book yields -200.
    oldChargeTypes.removeAll(updatedChargeTypes);
    oldChargeTypes.forEach(
        key ->
            components.add(
                ChangeLogComponent.builder()
                    .isFixedCharge(true)
                    .chargeType(key)
                    .changeAmount(oldChargeAmounts.get(key).negate())
                    .build()));
    return components;
  }

  /**
   * Reads the stored expiry before updateBillingTerms runs so old and new can be compared. Books
   * are extended only when the expiry moved later; books outside the new range are orphaned either
   * way.
   */
  @Override
  public void handleContractExpirationEvent(VendorContractDTO vendorContractDTO) {
    RentContractDTO rentContractDTO = (RentContractDTO) vendorContractDTO;
    Long oldExpiryDate =
        rentBillingTermService.getByContractCode(vendorContractDTO.getCode()).getExpiryDate();
    RentBillingTerm rentBillingTerm = rentBillingTermService.updateBillingTerms(rentContractDTO);
    Long fromDate = rentBillingTerm.getEffectiveDate();
    if (rentBillingTerm.getPossessionDate() != null) {
      fromDate = rentBillingTerm.getPossessionDate();
    }
    // Unlike activation, the end here is not capped by RENT_MAX_MONTHS_ADVANCE.
    Integer toDate = DurationUtils.getDaysLocalEpoch(rentBillingTerm.getExpiryDate());
    if (oldExpiryDate < rentBillingTerm.getExpiryDate()) {
      // Takes millisecond dates and the uncapped new expiry.
      rentBookService.extendBooksFromDate(fromDate, rentBillingTerm.getExpiryDate(), rentBillingTerm);
    }
    List<RentBook> orphanBooks =
        rentBookService.getByDateIdNotBetweenAndContractCodeAndStatusIn(
            DurationUtils.getDaysLocalEpoch(fromDate),
            toDate,
            rentBillingTerm.getContractCode(),
            rentBookService.orphanApplicableStatus());
    rentBookService.markBooksOrphan(orphanBooks);
  }

  /**
   * Orphans every book of the contract that is in an orphan-applicable status, whatever its dates.
   */
  @Override
  public void handleContractDiscardEvent(VendorContractDTO vendorContractDTO) {
    RentContractDTO rentContractDTO = (RentContractDTO) vendorContractDTO;
    RentBillingTerm rentBillingTerm = rentBillingTermService.updateBillingTerms(rentContractDTO);
    List<RentBook> orphanBooks =
        rentBookService.getByContractCodeAndStatusIn(
            rentBillingTerm.getContractCode(), rentBookService.orphanApplicableStatus());
    rentBookService.markBooksOrphan(orphanBooks);
  }

  @Override
  public List<EntityActionLedgerDTO> getActionLogs(String bookCode) {
    return entityApprovalService.getEntityLedger(bookCode, EntityType.RENT_BOOK.name());
  }

  @Override
  public Class<?> getContractDTODeserializationClass() {
    return RentContractDTO.class;
  }

  /**
   * Builds the row with its section name and display name, then lets RentBookService fill in the
   * section details on that same object.
   */
  private BookDetailSummaryRowDTO buildSectionSummary(BookDetailSectionHeader header, String bookCode) {
    BookDetailSummaryRowDTO bookDetailSummaryRowDTO =
        BookDetailSummaryRowDTO.builder()
            .sectionName(header)
            .sectionDisplayName(header.getDisplayName())
            .build();
    rentBookService.populateSectionHeaderDetails(header, bookCode, bookDetailSummaryRowDTO);
    return bookDetailSummaryRowDTO;
  }

  /**
   * Rows come back in a fixed order: INVOICE_DETAILS, RENTAL_CHARGES, ADJUSTMENT_CHARGES,
   * OU_DETAILS, CHANGE_LOGS.
   */
  @Override
  public BookDetailSummaryDTO getSectionSummary(String rentBookCode) {
    BookDetailSummaryDTO bookDetailSummaryDTO = new BookDetailSummaryDTO();

    bookDetailSummaryDTO.setSummaryRows(new ArrayList<>());
    bookDetailSummaryDTO
        .getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.INVOICE_DETAILS, rentBookCode));
    bookDetailSummaryDTO
        .getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.RENTAL_CHARGES, rentBookCode));
    bookDetailSummaryDTO
        .getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.ADJUSTMENT_CHARGES, rentBookCode));
    bookDetailSummaryDTO
        .getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.OU_DETAILS, rentBookCode));
    bookDetailSummaryDTO
        .getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.CHANGE_LOGS, rentBookCode));

    return bookDetailSummaryDTO;
  }

  /**
   * Maps each reason's name to its formatted display name, leaving out the automated adjustment
   * and incentive reasons; the expenseType argument is not used.
   */
  @Override
  public Map<String, String> getAdjustmentChargeReasonEnum(ExpenseType expenseType) {
    return Arrays.stream(AdjustmentChargeReason.values())
        .filter(
            adjustmentChargeReason ->
                !AdjustmentChargeReason.AUTOMATED_ADJUSTMENT.equals(adjustmentChargeReason)
                    && !adjustmentChargeReason.isIncentive())
        .collect(
            Collectors.toMap(AdjustmentChargeReason::name, AdjustmentChargeReason::getFormattedDisplayName));
  }

  /**
   * Each row is cast to RentBookLiteDTO, so RentBookService must return rent lite rows; the ou
   * name is filled in from the cache by ou code, in place on the returned page.
   */
  @Override
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
    PaginatedResponse<ExpenseBookLiteDTO> booksByFilter =
        rentBookService.getBooksByFilter(expenseBookFilterDTO, page, size);
    booksByFilter
        .getContent()
        .forEach(
            expenseBookLiteDTO -> {
              RentBookLiteDTO rentBookLiteDTO = (RentBookLiteDTO) expenseBookLiteDTO;
              ((RentBookLiteDTO) expenseBookLiteDTO).setOuName(cacheFactory.getOuNameByCode(rentBookLiteDTO.getOuCode()));
            });
    return booksByFilter;
  }

  @Override
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    return rentBookService.getSummaryByFilter(expenseBookFilterDTO);
  }

  @Override
  public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {
    rentBookService.handleVendorSettingUpdateEvent(vendorSettingDTO);
  }

  /**
   * expenseType is ignored; all rent types share one book lookup.
   */
  @Override
  public ExpenseBook getBookByCode(ExpenseType expenseType, String code) {
    return rentBookService.getBookByCode(code);
  }

  /**
   * Copies the charges into a new list, so adding to the result does not add charges to the book;
   * addChargeToBook does that.
   */
  @Override
  public List<ExpenseBookCharge> getChargesByBook(
      ExpenseType expenseType, ExpenseBook expenseBook) {
    return new ArrayList<>(((RentBook) expenseBook).getRentBookCharges());
  }

  @Override
  public void prePersistAndSaveBook(ExpenseType expenseType, ExpenseBook expenseBook) {
    rentBookService.prePersistAndSave(expenseBook);
  }

  /**
   * The new charge points back to the book but is not yet in the book's charge list.
   */
  @Override
  public ExpenseBookCharge getNewCharge(ExpenseType expenseType, ExpenseBook expenseBook) {
    return RentBookCharge.builder().rentBook((RentBook) expenseBook).build();
  }

  /**
   * Casts both arguments, so they must be a RentBook and a RentBookCharge.
   */
  @Override
  public void addChargeToBook(
      ExpenseType expenseType, ExpenseBook expenseBook, ExpenseBookCharge expenseBookCharge) {
    ((RentBook) expenseBook).getRentBookCharges().add((RentBookCharge) expenseBookCharge);
  }

  /**
   * Returns the text between the first and second hyphens ("A-B-C" gives "B"); a code with fewer
   * than two hyphens makes substring throw.
   */
  @Override
  public String getProvisionCodeFromBookCode(String bookCode) {
    return bookCode.substring(bookCode.indexOf('-') + 1, bookCode.indexOf('-', bookCode.indexOf('-') + 1));
  }

  /**
   * Returns the text after the last '|' ("X|Y|123" gives "123"); with no '|' the whole code comes
   * back.
   */
  @Override
  public String getDateIdFromBookCode(String bookCode) {
    return bookCode.substring(bookCode.lastIndexOf("|") + 1);
  }

  /**
   * Only books in Constants.PROVISION_ELIGIBLE_STATUS count toward the provision amounts.
   */
  @Override
  public List<ProvisionSummaryDTO> getBookProvisionAmount(
      Long startTimestamp, Long endTimestamp, ExpenseType expenseType) {
    return rentBookService.getProvisionAmount(startTimestamp, endTimestamp, Constants.PROVISION_ELIGIBLE_STATUS,
        expenseType);
  }
}
