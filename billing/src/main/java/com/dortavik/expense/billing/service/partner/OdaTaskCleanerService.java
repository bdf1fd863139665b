/*
 * Recomputes the ODA charge for one run sheet's charge aggregation task and spreads the result
 * over that run sheet's expense books. clean loads the task and checks its billing term. If the
 * term no longer covers the run sheet, clean hands the work to the current contract's task.
 * Otherwise it recalculates each book's ODA charge, rescales those charges so their sum matches
 * the run sheet's share of the per-duration ODA pool, and writes change logs for amounts that
 * moved. When this sheet's share moves beyond the allowed delta, the other run sheets in the same
 * duration window are re-checked and their tasks flagged dirty, since their shares come from the
 * same pool.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.ChargeAggregationTask;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingCommercial;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheetComponent;
import com.dortavik.expense.billing.enums.ChargeAggregationTaskType;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialDTO;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only public entry point is clean; every other method is a step it calls,
 * and it keeps no state between calls apart from the injected services.
 */
@Service
public class OdaTaskCleanerService {

  private static final Logger log = LoggerFactory.getLogger(OdaTaskCleanerService.class);
  /**
   * Charge type whose name is matched against stored book charges and passed to the charge
   * calculation, so only ODA charges are read or rewritten.
   */
  private static final PartnerChargeType odaChargeType = PartnerChargeType.BP_ODA;
  /**
   * Decimal scale for the two divisions below, keeping intermediate ratios precise before they are
   * multiplied back into amounts.
   */
  private static final Integer CHARGE_PRECISION_SCALE = 100;
  /**
   * Tolerance for amount differences: a gap counts as a change only when its absolute value is
   * strictly greater than this.
   */
  private static final BigDecimal allowedDelta = Constants.RECALCULATION_MIN_AMOUNT;
  /**
   * Only tasks of this type are processed; clean returns early for any other.
   */
  private static final ChargeAggregationTaskType taskType = ChargeAggregationTaskType.RUN_SHEET_ODA;

  private final PartnerBillingHelperService partnerBillingHelperService;
  private final PartnerBillingTermService partnerBillingTermService;
  private final PartnerBookService partnerBookService;
  private final ChargeAggregationTaskService chargeAggregationTaskService;
  private final ChangeLogService changeLogService;
  private final RunSheetService runSheetService;

  /**
   * Everything clean changes runs inside one transaction, including the task flags and run sheet
   * amounts, which are set here without an explicit save call.
   */
  @Transactional
  public void clean(Long dirtyTask) {
    log.info("Cleaning ODA Task : {}", dirtyTask);
    ChargeAggregationTask task = chargeAggregationTaskService.getById(dirtyTask);
    // Tasks of another type are left untouched, including their dirty flag.
    if (!taskType.equals(task.getTaskType())) {
      log.info("Task with id {} is not of Type {}", dirtyTask, taskType);
      return;
    }
    PartnerBillingTerm partnerBillingTerm = task.getPartnerBillingTerm();
    RunSheet runSheet = task.getRunSheet();
    // The term is stale if it is inactive (a null flag counts as inactive through isNotTrue) or if
    // the run sheet's timestamp falls outside the effective-to-expiry range, with both bounds
    // inclusive.
    if (BooleanUtils.isNotTrue(partnerBillingTerm.getActive())
        || runSheet.getRunSheetTimestamp() < partnerBillingTerm.getEffectiveDate()
        || runSheet.getRunSheetTimestamp() > partnerBillingTerm.getExpiryDate()
    ) {
      log.info("This ODA Cleaning task is not valid anymore, "
          + "verifying latest active contract's ODA cleaning task is dirty "
          + "and marking this cleaned(skipping) and inactive.");
      // The replacement task is looked up or created for the contract that now applies to the run
      // sheet, falling back to the standard one. It is flagged dirty so that it recomputes the
      // charge, and this task is retired without touching any amounts.
      PartnerBillingTerm latestTerms = partnerBillingTermService
          .getPartnerContractFallbackToStandard(
              partnerBillingTerm.getVendorCode(),
              runSheet.getExpenseType(),
              runSheet.getRunSheetTimestamp(),
              runSheet.getOuCode());
      ChargeAggregationTask latestTask = chargeAggregationTaskService
          .getOrCreate(latestTerms, runSheet);
      latestTask.setIsDirty(true);
      markTaskCleaned(task);
      task.setActive(false);
      return;
    }

    // Refreshes the run sheet's ODA type against this term before the next line reads it, so the
    // commercial lookup uses the current type.
    runSheetService.updateRunSheetOdaType(runSheet, partnerBillingTerm);
    ODAType runSheetOdaType = runSheet.getRunSheetOdaType();
    ExpenseType expenseType = runSheet.getExpenseType();
    Map<ODAType, PartnerBillingCommercial> odaTypePartnerBillingCommercialMap =
        getOdaTypeToPartnerBillingCommercialMap(partnerBillingTerm, runSheet);
    PartnerBillingCommercial runsSheetOdaCommercial = odaTypePartnerBillingCommercialMap
        .get(runSheetOdaType);

    // Without a commercial for the run sheet's ODA type nothing can be priced, so the task is
    // marked clean and the book charges stay as they are.
    if (runsSheetOdaCommercial == null) {
      log.info("ODA Commercial for Type {} not found for partnerBillingTermId: {}", runSheetOdaType,
          partnerBillingTerm.getId());
      markTaskCleaned(task);
      return;
    }

    List<PartnerExpenseBook> expenseBooks =
        partnerBookService.getActiveBookForRunSheet(expenseType, runSheet);

    // get existing book charges
    Map<PartnerExpenseBook, BigDecimal> expenseBookToOldOdaChargeMap =
        buildExpenseBookToOdaChargeMap(expenseBooks);

    // The old map holds immutable BigDecimal amounts rather than charge objects, so it keeps the
    // pre-recalculation values that the difference and change-log steps later compare against.
    Map<PartnerExpenseBook, PartnerBookCharge> expenseBookToNewOdaBookChargeMap =
        recalculateBooksAndGetBookToOdaChargeMap(expenseBooks, runSheet,
            odaTypePartnerBillingCommercialMap);

    // Must run before calculateTotalToBeAppliedAmount, which uses the run sheet's ODA amount set
    // here as the base for this sheet's share.
    updateRunSheetWithNewRecalculatedOdaAmount(expenseBookToNewOdaBookChargeMap, runSheet);

    BigDecimal currentAppliedCharge =
        getCurrentlyAppliedAmount(runSheet, expenseBookToOldOdaChargeMap);

    BigDecimal toBeAppliedCharge =
        calculateTotalToBeAppliedAmount(runSheet, runsSheetOdaCommercial);

    // True when the target differs from the currently applied amount by more than the allowed
    // delta; it gates both change logging and the re-check of other run sheets.
    boolean amountIsBeingChanged = isWithinDelta(toBeAppliedCharge, currentAppliedCharge);

    // Ratio that scales each recalculated book charge so that their total equals the target; for
    // example, a target of 15 over a recalculated total of 30 gives 0.5.
    BigDecimal newChargeMultiplier = getMultiplierForNewCNLevelCharge(
        runSheet.getRunSheetODAAmount(), toBeAppliedCharge);

    BigDecimal appliedCharge = adjustBookChargesAndGetNewAppliedCharge(
        expenseBookToNewOdaBookChargeMap, expenseBookToOldOdaChargeMap,
        newChargeMultiplier, amountIsBeingChanged);
    // The stored applied amount becomes the sum of the scaled book charges, which
    // getCurrentlyAppliedAmount prefers on the next run.
    runSheet.setRunSheetODAAppliedAmount(appliedCharge);
    partnerBookService.prePersistAndSave(expenseType, expenseBooks);
    if (amountIsBeingChanged) {
      // Neighbours' shares in the same window can only have changed if this sheet's share moved,
      // so they are re-checked only then.
      markRemainingDirty(runSheet, runsSheetOdaCommercial, dirtyTask);
    }
    markTaskCleaned(task);
  }

  /**
   * A difference exactly equal to the delta counts as not exceeding it; this check is used for the
   * current run sheet and, in markRemainingDirty, for each neighbour.
   */
  private boolean isWithinDelta(BigDecimal toBeAppliedCharge, BigDecimal currentAppliedCharge) {
    return diffCompareToAllowedDelta(toBeAppliedCharge, currentAppliedCharge) > 0;
  }


  // <editor-fold  defaultstate="collapsed" desc="Helpers">

  private Map<ODAType, PartnerBillingCommercial> getOdaTypeToPartnerBillingCommercialMap(
      PartnerBillingTerm partnerBillingTerm, RunSheet runSheet) {
    // Keeps only ODA commercials that match the run sheet's service request type, then keys them
    // by ODA type; if two share a type, the later one in the list wins.
    List<PartnerBillingCommercial> partnerBillingCommercials =
        partnerBillingHelperService
            .filterPartnerBillingCommercialsForSpecificServiceRequestTypeAndPartnerChargeType(
                partnerBillingTerm.getPartnerBillingCommercials(),
                runSheet.getPartnerServiceType().getServiceRequestType(),
                odaChargeType);
    Map<ODAType, PartnerBillingCommercial> returnMap = new EnumMap<>(ODAType.class);
    partnerBillingCommercials.forEach(c -> returnMap.put(c.getOdaType(), c));
    return returnMap;
  }

  private Map<PartnerExpenseBook, BigDecimal> buildExpenseBookToOdaChargeMap(
      List<PartnerExpenseBook> expenseBooks) {
    // Books with no fixed ODA charge get no entry, so a later get for them returns null.
    Map<PartnerExpenseBook, BigDecimal> returnMap = new HashMap<>();
    expenseBooks.forEach(
        partnerExpenseBook ->
            getOdaCharge(partnerExpenseBook.getRunSheet().getExpenseType(), partnerExpenseBook)
                .ifPresent(
                    odaCharge ->
                        returnMap.put(partnerExpenseBook, odaCharge.getChargeAmount())
                )
    );
    return returnMap;
  }

  private Map<PartnerExpenseBook, PartnerBookCharge> recalculateBooksAndGetBookToOdaChargeMap(
      List<PartnerExpenseBook> expenseBooks,
      RunSheet runSheet,
      Map<ODAType, PartnerBillingCommercial> odaTypePartnerBillingCommercialMap) {
    Map<PartnerExpenseBook, PartnerBookCharge> returnMap = new HashMap<>();
    // Commercials are converted to DTOs once, up front, rather than once per book.
    Map<ODAType, PartnerBillingCommercialDTO> odaTypePartnerBillingCommercialDTOMap =
        new EnumMap<>(ODAType.class);
    odaTypePartnerBillingCommercialMap
        .forEach((key, value) -> odaTypePartnerBillingCommercialDTOMap
            .put(key, partnerBillingHelperService.convertPartnerCommercialToDTO(value)));
    expenseBooks.forEach(
        partnerExpenseBook ->
        {
          // Each book takes the ODA type of the first run sheet component whose consignment cnote
          // matches the book's. With no match the type is null, and the EnumMap lookup then yields
          // a null commercial.
          ODAType componentLevelOdaType = runSheet.getRunSheetComponents()
              .stream()
              .filter(e -> Objects.equals(e.getConsignmentDetails().getCnote(),
                  partnerExpenseBook.getConsignmentDetails().getCnote()))
              .map(RunSheetComponent::getRunSheetComponentOdaType)
              .findFirst()
              .orElse(null);
          // Each book is priced with its own billing term and a fresh aggregation map, so no
          // aggregation carries over between books.
          partnerBillingHelperService.calculateChargeComponent(partnerExpenseBook.getPartnerBillingTerm(),
              partnerExpenseBook,
              odaTypePartnerBillingCommercialDTOMap.get(componentLevelOdaType),
              odaChargeType, CommonUtils.getNewAggregationMap());
            // Books that end up without a fixed ODA charge are left out of the map, so they are
            // neither scaled nor counted in the run sheet total.
            getOdaCharge(runSheet.getExpenseType(), partnerExpenseBook)
                .ifPresent(odaBookCharge -> returnMap.put(partnerExpenseBook, odaBookCharge));
        }
    );
    return returnMap;
  }

  private Optional<PartnerBookCharge> getOdaCharge(ExpenseType expenseType,
                                                   PartnerExpenseBook expenseBook) {
    // Returns any one fixed charge whose type equals the ODA charge type's name; charges that are
    // not fixed are ignored.
    return partnerBookService
        .getService(expenseType)
        .getChargeByBook(expenseBook)
        .stream()
        .filter(charge ->
        {
          return charge.getIsFixedCharge()
              && charge.getChargeType().equals(odaChargeType.name());
        })
        .findAny();
  }

  private void updateRunSheetWithNewRecalculatedOdaAmount(
      Map<PartnerExpenseBook, PartnerBookCharge> expenseBookToNewOdaBookChargeMap,
      RunSheet runSheet) {
    // Sum of the freshly recalculated per-book ODA charges, or zero when no book has one; this is
    // the run sheet's raw ODA amount before min/max and count caps.
    BigDecimal recalculatedOdaTotalAmount =
            expenseBookToNewOdaBookChargeMap.values().stream()
                .map(ExpenseBookCharge::getChargeAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    runSheet.setRunSheetODAAmount(recalculatedOdaTotalAmount);
  }

  private BigDecimal getCurrentlyAppliedAmount(
      RunSheet runSheet,
      Map<PartnerExpenseBook, BigDecimal> expenseBookToAppliedOdaChargeMap) {
    // Prefers the amount already recorded on the run sheet; only when none is recorded is the sum
    // of the books' pre-recalculation ODA charges used.
    return runSheet.getRunSheetODAAppliedAmount() != null
        ? runSheet.getRunSheetODAAppliedAmount()
        : expenseBookToAppliedOdaChargeMap
            .values().stream()
            .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  private BigDecimal calculateTotalToBeAppliedAmount(RunSheet runSheet,
                                                     PartnerBillingCommercial odaCommercial) {
    List<RunSheet> runSheetsInDuration = getAllRunSheetsInDuration(runSheet, odaCommercial);
    return calculateTotalToBeAppliedAmount(runSheetsInDuration, runSheet, odaCommercial);
  }

  private List<RunSheet> getAllRunSheetsInDuration(
      RunSheet runSheet, PartnerBillingCommercial odaCommercial) {
    // The window is the commercial's max-run duration, or its plain duration when that is unset or
    // NONE; the epoch id selects the window that contains the run sheet's timestamp.
    Duration durationToUse = odaCommercial.getMaxRunDuration();
    if (durationToUse == null || Duration.NONE.equals(durationToUse)) {
      durationToUse = odaCommercial.getDuration();
    }
    Integer durationId =
        DurationUtils.getDurationLocalEpochId(durationToUse, runSheet.getRunSheetTimestamp());

    // Fetches run sheets that share this term, window, service type and this run sheet's ODA type;
    // together they form the pool the capped amount is shared across.
    return runSheetService.findAllByBillingTermAndDurationAndVendorAndServiceTypeAndOdaType(
        odaCommercial.getPartnerBillingTerm(),
        durationToUse,
        durationId,
        runSheet.getPartnerServiceType(),
        runSheet.getRunSheetOdaType());

  }

  private BigDecimal calculateTotalToBeAppliedAmount(List<RunSheet> runSheetsInDuration,
                                                     RunSheet runSheet,
                                                     PartnerBillingCommercial odaCommercial) {
    // Sorts a copy by ODA amount, ascending, so the caller's list keeps its order and the smallest
    // sheets fill the allowed count first.
    List<RunSheet> localAllRunSheetsList = new ArrayList<>(runSheetsInDuration);
    localAllRunSheetsList.sort(Comparator.comparing(RunSheet::getRunSheetODAAmount));
    int maxAllowedCount;
    // Without a per-duration count cap every sheet is eligible. Otherwise the cap is pro-rated and
    // rounded half-up; for example, a cap of 10 with a multiplier of 0.45 gives 4.5, which rounds
    // to 5.
    if (odaCommercial.getMaxRunCountPerMaxRunDuration() == null) {
      maxAllowedCount = localAllRunSheetsList.size();
    } else {
      BigDecimal proRataMultiplier = partnerBillingHelperService.calculateProRataMultiplier(
          odaCommercial.getPartnerBillingTerm()
          , odaCommercial.getDuration(), runSheet.getRunSheetTimestamp());
      maxAllowedCount = BigDecimal.valueOf(odaCommercial.getMaxRunCountPerMaxRunDuration())
          .multiply(proRataMultiplier).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }
    Set<RunSheet> runSheetsEligibleForAmount = new HashSet<>();
    for (int i = 0; i < maxAllowedCount && i < localAllRunSheetsList.size(); i++) {
      runSheetsEligibleForAmount.add(localAllRunSheetsList.get(i));
    }
    BigDecimal totalAmountForDuration =
        getTotalOdaAmountAfterMinMax(localAllRunSheetsList, odaCommercial);
    BigDecimal totalApplicableAmountForDuration =
        getTotalOdaAmountAfterMinMax(runSheetsEligibleForAmount, odaCommercial);

    // With a zero pool total there is nothing to divide by, so the sheet simply gets its own
    // amount bounded by min/max.
    if (totalAmountForDuration.compareTo(BigDecimal.ZERO) == 0) {
      return applyMinMax(runSheet.getRunSheetODAAmount(), odaCommercial);
    }
    // Otherwise the sheet gets its proportional slice of the eligible total. For example, pool
    // amounts 10, 20 and 30 with a cap of 2 give an eligible total of 30 and a pool total of 60,
    // so the sheet with 30 receives 30/60*30 = 15.
    return applyMinMax(runSheet.getRunSheetODAAmount(), odaCommercial)
        .divide(
            totalAmountForDuration,
            CHARGE_PRECISION_SCALE,
            RoundingMode.HALF_UP
        )
        .multiply(totalApplicableAmountForDuration);
  }

  private BigDecimal getTotalOdaAmountAfterMinMax(Collection<RunSheet> runSheets,
                                                  PartnerBillingCommercial odaCommercial) {
    // Each sheet's amount is bounded by min/max before summing, so the totals match how individual
    // sheets are charged.
    return runSheets.stream()
        .map(RunSheet::getRunSheetODAAmount)
        .map(e -> applyMinMax(e, odaCommercial))
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  private BigDecimal applyMinMax(BigDecimal toBeAppliedCharge,
                                 PartnerBillingCommercial odaCommercial) {
    // Applies the floor first and then the ceiling, skipping each when null. With a minimum of 50
    // and a maximum of 200, 30 becomes 50 and 250 becomes 200; if the minimum exceeds the maximum,
    // the maximum wins.
    if (odaCommercial.getMinimumChargePerSheet() != null &&
        odaCommercial.getMinimumChargePerSheet().compareTo(toBeAppliedCharge) > 0) {
      toBeAppliedCharge = odaCommercial.getMinimumChargePerSheet();
    }
    if (odaCommercial.getMaximumChargePerSheet() != null
        && odaCommercial.getMaximumChargePerSheet().compareTo(toBeAppliedCharge) < 0) {
      toBeAppliedCharge = odaCommercial.getMaximumChargePerSheet();
    }
    return toBeAppliedCharge;
  }

  private int diffCompareToAllowedDelta(BigDecimal one, BigDecimal two) {
    // Positive when the difference's magnitude exceeds allowedDelta, zero when it equals it, and
    // negative when it is smaller.
    BigDecimal diff = CommonUtils.subtractNullSafe(one, two);
    return compareMagnitudeToDelta(diff);
  }

  private int compareMagnitudeToDelta(BigDecimal number) {
    return ObjectUtils.compare(number.abs(), allowedDelta);
  }

  // </editor-fold>



  private BigDecimal getMultiplierForNewCNLevelCharge(BigDecimal recalculatedOdaTotalAmount,
                                                      BigDecimal toBeAppliedCharge) {
    BigDecimal unit;
    // A zero or negative recalculated total gives a zero multiplier, which zeroes every book's ODA
    // charge instead of dividing by zero.
    if (BigDecimal.ZERO.compareTo(recalculatedOdaTotalAmount) >= 0) {
      unit = BigDecimal.ZERO;
    } else {
      unit = toBeAppliedCharge
          .divide(recalculatedOdaTotalAmount, CHARGE_PRECISION_SCALE, RoundingMode.HALF_UP);
    }
    return unit;
  }

  private BigDecimal adjustBookChargesAndGetNewAppliedCharge(
      Map<PartnerExpenseBook, PartnerBookCharge> expenseBookToNewOdaBookChargeMap,
      Map<PartnerExpenseBook, BigDecimal> expenseBookToOldOdaChargeMap, BigDecimal unit,
      boolean amountIsBeingChanged) {
    AtomicReference<BigDecimal> appliedCharge = new AtomicReference<>(BigDecimal.ZERO);
    // One shared detail entry, reused for every change log built in the loop below.
    List<ChangeLogDetail> changeLogDetails = Collections.singletonList(
        ChangeLogDetail.builder()
            .fieldName(taskType.getDisplayName())
            .fieldOldValue("")
            .fieldNewValue("Applied")
            .build());
    List<ChangeLog> changeLogs = new ArrayList<>();

    expenseBookToNewOdaBookChargeMap.forEach((expenseBook, partnerBookCharge) ->
    {
      BigDecimal oldOdaChargeAmount = expenseBookToOldOdaChargeMap.get(expenseBook);
      // Each book's new charge is its recalculated charge times the multiplier, so the new charges
      // add up to the target, apart from rounding.
      BigDecimal newOdaChargeAmount = unit.multiply(partnerBookCharge.getChargeAmount());
      BigDecimal difference =
          CommonUtils.subtractNullSafe(newOdaChargeAmount, oldOdaChargeAmount);
      // A change log is recorded only when the book's own charge moved beyond the delta and the
      // run sheet total also moved; the amounts themselves are updated either way.
      if (compareMagnitudeToDelta(difference) > 0 && amountIsBeingChanged) {
        ChangeLogComponent changeLogComponent = new ChangeLogComponent();
        changeLogComponent.setChangeAmount(difference);
        changeLogComponent.setChargeType(odaChargeType.name());
        CommonUtils.setChangeLogDetails(
            expenseBook.getRunSheet().getExpenseType(),
            changeLogDetails,
            changeLogs,
            expenseBook, changeLogComponent);
      }
      partnerBookCharge.setChargeAmount(newOdaChargeAmount);

      // Total charges shift by the same difference and are rounded to two decimals, while the ODA
      // charge itself keeps the multiplier's full scale.
      expenseBook.setTotalCharges(expenseBook.getTotalCharges().add(difference)
          .setScale(2, RoundingMode.HALF_UP));
      appliedCharge.set(appliedCharge.get().add(newOdaChargeAmount));
    });
    // All change logs from this pass are saved in one call after the loop.
    changeLogService.saveAll(changeLogs);
    return appliedCharge.get();
  }

  private void markRemainingDirty(RunSheet runSheet,
                                  PartnerBillingCommercial odaCommercial,
                                  Long currentTask) {
    log.info("Marking Dirty for {}, {}, {}", runSheet.getId(), odaCommercial.getId(), currentTask);
    List<RunSheet> allRunSheetsInDuration =
        getAllRunSheetsInDuration(runSheet, odaCommercial);
    // The current run sheet is excluded by id because its applied amount was just set.
    List<RunSheet> filteredRunSheets = allRunSheetsInDuration.stream()
        .filter(rs -> !runSheet.getId().equals(rs.getId()))
        .collect(Collectors.toList());
    PartnerBillingTerm partnerBillingTerm = odaCommercial.getPartnerBillingTerm();
    filteredRunSheets.forEach(oneRunSheet -> {
      // Each neighbour's share is computed against the same full pool list, so its rank and the
      // pool totals are worked out exactly as they were for the current sheet.
      BigDecimal thisRunSheetsOdaAmount = calculateTotalToBeAppliedAmount(allRunSheetsInDuration,
          oneRunSheet, odaCommercial);
      // isWithinDelta is true when the difference exceeds the allowed delta
      if (isWithinDelta(
          oneRunSheet.getRunSheetODAAppliedAmount(),
          thisRunSheetsOdaAmount)) {
        // getOrCreate may create a task for a neighbour that has none. The current task is skipped
        // so that it is not flagged dirty again just before it is marked clean.
        ChargeAggregationTask task = chargeAggregationTaskService
            .getOrCreate(partnerBillingTerm, oneRunSheet);
        if (!currentTask.equals(task.getId())) {
          log.info(
              "Marking ODA Task dirty for charge_aggregation_task : {} , "
                  + "runSheetId: {}, billingTerm: {}",
              task.getId(),
              oneRunSheet.getId(),
              partnerBillingTerm.getId());
          task.setIsDirty(true);
        }
      }
    });

  }

  /**
   * Only clears the dirty flag; the task's active state is left unchanged.
   */
  private void markTaskCleaned(ChargeAggregationTask task) {
    log.info("Marking Charge Aggregation Task(id: {}) completed", task.getId());
    task.setIsDirty(false);
  }

  /**
   * The parameter names are listed in declaration order for constructor binding.
   */
  @ConstructorProperties({"partnerBillingHelperService", "partnerBillingTermService",
      "partnerBookService", "chargeAggregationTaskService", "changeLogService", "runSheetService"})
  @Autowired
  public OdaTaskCleanerService(final PartnerBillingHelperService partnerBillingHelperService,
                               final PartnerBillingTermService partnerBillingTermService,
                               final PartnerBookService partnerBookService,
                               final ChargeAggregationTaskService chargeAggregationTaskService,
                               final ChangeLogService changeLogService,
                               final RunSheetService runSheetService) {
    this.partnerBillingHelperService = partnerBillingHelperService;
    this.partnerBillingTermService = partnerBillingTermService;
    this.partnerBookService = partnerBookService;
    this.chargeAggregationTaskService = chargeAggregationTaskService;
    this.changeLogService = changeLogService;
    this.runSheetService = runSheetService;
  }
}
