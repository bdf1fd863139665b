/*
 * Works out fixed partner charges for one expense book from its billing term's commercials. The
 * list-based calculateChargeComponent drives it: convert the term, check preconditions, and find
 * or create the book's fixed charge for the charge type. Then, for each commercial, it resolves
 * period-level aggregated consignment details from the caller's nested map and adds the computed
 * amount to a total. An amount is either a fixed charge split by the consignment's share of
 * aggregate freight, or a slab rate applied to the consignment's weight or freight. The caller's
 * map, the book charge, slab order and slab links are changed in place.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.compass.vendorcontractapi.enums.WeightType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.compass.vendorcontractapi.enums.bp.SlabBillingType;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingCommercial;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerCommercialSlab;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheetComponent;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialSlabDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingTermDTO;
import com.dortavik.expense.billing.service.PartnerBookHelperService;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no state of its own beyond the injected services, so every change is made
 * on the arguments passed in.
 */
@Slf4j
@Service
public class PartnerBillingHelperService {

  /**
   * Supplies per-consignment freight sums and rebuilds a period aggregation when the caller's map
   * has none for that period.
   */
  @Autowired
  private ConsignmentDetailService consignmentDetailService;

  /**
   * Used only to build the one-off aggregation for BP_ODA commercials.
   */
  @Autowired
  private ConsignmentAggregationDetailsService consignmentAggregationDetailsService;

  /**
   * Used only by postProcess to flag the ODA aggregation task.
   */
  @Autowired
  private ChargeAggregationTaskService chargeAggregationTaskService;

  /**
   * Picks the book helper matching the run sheet's expense type; that helper reads and adds the
   * book's charges.
   */
  @Autowired
  private PartnerBookService partnerBookService;

  /**
   * Turns the term entity into the DTO whose commercials, and whose presence, drive the
   * calculation.
   */
  @Autowired
  private PartnerBillingTermService partnerBillingTermService;

  /**
   * Links the chosen slab to the aggregation so the period records which slabs were applied. The
   * list is created lazily, and membership is by id, so a slab with an id already present (two
   * null ids included) is not added twice.
   */
  private void associate(PartnerCommercialSlab slabEntity, ConsignmentAggregatedDetails aggregation) {

    if (aggregation.getPartnerCommercialSlabs() == null) {
      aggregation.setPartnerCommercialSlabs(new ArrayList<>());
    }
    if (!aggregation.getPartnerCommercialSlabs().stream().map(BaseEntity::getId).collect(Collectors.toSet())
        .contains(slabEntity.getId())) {
      aggregation.getPartnerCommercialSlabs().add(slabEntity);
    }
  }

  /**
   * Gate run before every calculation. Consignment details and their BP basic freight must exist,
   * and they are checked before the term. A null term DTO means no contract. Either failure logs
   * and returns false, so the caller returns an empty change log.
   */
  public boolean preHandle(PartnerBillingTermDTO partnerBillingTermDTO, ConsignmentDetails consignmentDetails) {
    if (consignmentDetails == null || consignmentDetails.getBpBasicFreight() == null) {
      log.info("Consignment freight charges not calculated yet");
      return false;
    } else if (partnerBillingTermDTO == null) {
      log.info("Contract not found");
      return false;
    } else {
      return true;
    }
  }

  /**
   * Resolves the aggregation for the commercial's request type, its duration, and the duration
   * epoch id of the book timestamp. The outer two map levels must already exist for that request
   * type and duration, since only the innermost lookup may come back empty without failing.
   */
  private ConsignmentAggregatedDetails getAggregatedDetails(
      Map<ServiceRequestType,Map<Duration,Map<Integer,ConsignmentAggregatedDetails>>> vendorAggregationDTOs,
      PartnerBillingCommercialDTO commercial, PartnerExpenseBook expenseBook) {
    Duration duration = commercial.getDuration();
    ServiceRequestType serviceRequestType = commercial.getServiceRequestType();
    int durationId = DurationUtils.getDurationLocalEpochId(commercial.getDuration(), expenseBook.getBookTimestamp());
    ConsignmentAggregatedDetails aggregatedDetails = vendorAggregationDTOs.get(serviceRequestType).get(duration)
        .get(durationId);

    // ODA commercials ignore the cached value and aggregate only the run sheet's consignments
    // whose component ODA type matches the commercial. This result is rebuilt on every call and
    // never put into the map.
    if (PartnerChargeType.BP_ODA.equals(commercial.getChargeType())) {
      List<ConsignmentDetails> consignmentDetailsList = expenseBook.getRunSheet().getRunSheetComponents().stream()
          .filter(e -> commercial.getOdaType().equals(e.getRunSheetComponentOdaType()))
          .map(RunSheetComponent::getConsignmentDetails).collect(Collectors.toList());
      aggregatedDetails = new ConsignmentAggregatedDetails();
      consignmentAggregationDetailsService.aggregate(aggregatedDetails, consignmentDetailsList, true);
    } else {
      // On a miss the aggregation is synced for the period and contract code and then stored, so
      // later books in the same period reuse it.
      if (aggregatedDetails == null) {
        PartnerBillingTerm term = expenseBook.getPartnerBillingTerm();
        ConsignmentAggregatedDetails computedDetails = consignmentDetailService.syncAggregation(duration,
                durationId, serviceRequestType,
                term.getContractCode());
        vendorAggregationDTOs.get(serviceRequestType).get(duration).put(durationId, computedDetails);
        return computedDetails;
      }
    }
    return aggregatedDetails;
  }

  /**
   * Base value used to pick a slab. Tonnage slabs use actual or charged weight, depending on the
   * weight type. Freight slabs use the freight of the configured components, floored at zero. With
   * no slab type it returns minus one, and any other slab type throws.
   */
  private BigDecimal getApplicableAmount(PartnerBillingCommercialDTO chargeDTO,
      ConsignmentAggregatedDetails aggregationDTO) {
    if (chargeDTO.getSlabType() == null) {
      return BigDecimal.ONE.negate();
    }

    switch (chargeDTO.getSlabType()) {
      case TONS_PER_MONTH:
        return WeightType.ACTUAL.equals(chargeDTO.getWeightType())
                ? aggregationDTO.getActualWeight() : aggregationDTO.getChargedWeight();
      case FREIGHT_PER_MONTH:
        return getNonNegative(
                consignmentDetailService.getFreightSum(aggregationDTO,
                        chargeDTO.getFreightComponents()));
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * When calculating slabs, negative values are saturated to zero. But amounts
   * for each consignment can be negative. Hence, need this API to explicitly make
   * a conversion.
   * @param value BigDecimal value
   * @return saturated value
   */
  private BigDecimal getNonNegative(BigDecimal value) {
    // Example: -25.50 becomes 0, while 0 and 12.40 come back unchanged.
    return (value.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : value;
  }

  /**
   * FIXED multiplies rate by value with no rounding. FREIGHT treats the rate as a percentage,
   * rounded to two places with ties going down. Example: rate 2.5 on freight 1000 gives 2500 / 100
   * = 25.00, and a product of 0.5 gives 0.005, which rounds to 0.00.
   */
  public BigDecimal calculateChargeComponent(PartnerBillingCommercialDTO commercialChargeDTO,
                                             BigDecimal value, BigDecimal rate) {
    switch (commercialChargeDTO.getChargeBasis()) {
      case FIXED:
        return rate.multiply(value);
      case FREIGHT:
        return (rate.multiply(value))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_DOWN);
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Value the rate applies to, matching the charge basis used in calculateChargeComponent. For
   * FIXED it is the consignment's weight of the commercial's weight type. For FREIGHT it is the
   * consignment's freight over the chosen components, floored at zero.
   */
  private BigDecimal getChargeComponentValue(PartnerBillingCommercialDTO commercialChargeDTO,
                                             ConsignmentDetails consignmentDetails) {
    switch (commercialChargeDTO.getChargeBasis()) {
      case FIXED:
        return CommonUtils.getWeight(commercialChargeDTO.getWeightType(), consignmentDetails);
      case FREIGHT:
        return getNonNegative(
            consignmentDetailService.aggregateFreightCharges(consignmentDetails,
                    commercialChargeDTO.getFreightComponents()));
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Single-charge entry point: picks one applicable commercial for the run sheet's service type
   * and delegates with a multiplier of one. If the applicable list is empty, the null commercial
   * is dropped downstream, so the book's fixed charge of this type is still found or created and
   * set to zero.
   */
  public List<ChangeLogComponent> calculateChargeComponent(
      PartnerBillingTerm partnerBillingTerm,
      PartnerExpenseBook partnerExpenseBook,
      PartnerChargeType chargeType,
      Map<ServiceRequestType,Map<Duration,Map<Integer,ConsignmentAggregatedDetails>>> vendorAggregationDTOs) {
    PartnerBillingTermDTO partnerBillingTermDTO = partnerBillingTermService.convert(partnerBillingTerm);
    if (!preHandle(partnerBillingTermDTO, partnerExpenseBook.getConsignmentDetails())) {
      return Collections.emptyList();
    }

    PartnerBillingCommercialDTO commercial = getApplicableCommercialDto(partnerBillingTermDTO,
                                                                       partnerExpenseBook, chargeType);

    return calculateChargeComponent(
        partnerBillingTerm, partnerExpenseBook, commercial, chargeType, vendorAggregationDTOs);
  }

  /**
   * Takes an arbitrary element of the applicable list, or null when that list is empty.
   */
  public PartnerBillingCommercialDTO getApplicableCommercialDto(PartnerBillingTermDTO partnerBillingTermDTO,
                                                                PartnerExpenseBook partnerExpenseBook, PartnerChargeType chargeType) {
    return getApplicableCommercialDtoList(partnerBillingTermDTO, partnerExpenseBook, chargeType)
        .stream().findAny().orElse(null);
  }

  /**
   * Reads the term DTO's commercials keyed first by the run sheet's partner service type, then by
   * charge type.
   */
  public List<PartnerBillingCommercialDTO> getApplicableCommercialDtoList(PartnerBillingTermDTO partnerBillingTermDTO,
                                                                          PartnerExpenseBook businessPartnerBook, PartnerChargeType chargeType) {
    return partnerBillingTermDTO.getPartnerBillingCommercials()
        .get(businessPartnerBook.getRunSheet().getPartnerServiceType())
        .get(chargeType);
  }

  /**
   * Filters entity commercials and skips null entries. Objects.equals makes a null request or
   * charge type match only commercials whose field is also null.
   */
  public List<PartnerBillingCommercial>
  filterPartnerBillingCommercialsForSpecificServiceRequestTypeAndPartnerChargeType(
      List<PartnerBillingCommercial> billingCommercials, ServiceRequestType requestType,
      PartnerChargeType chargeType) {

    return billingCommercials.stream()
        .filter(Objects::nonNull)
        .filter(e -> Objects.equals(e.getServiceRequestType(), requestType)
            && Objects.equals(e.getChargeType(), chargeType))
        .collect(Collectors.toList());
  }

  /**
   * Single-commercial variant with no extra scaling, using a multiplier of one.
   */
  public List<ChangeLogComponent> calculateChargeComponent(
      PartnerBillingTerm partnerBillingTerm,
      PartnerExpenseBook partnerExpenseBook,
      PartnerBillingCommercialDTO commercial,
      PartnerChargeType chargeType,
      Map<ServiceRequestType,Map<Duration,Map<Integer,ConsignmentAggregatedDetails>>> vendorAggregationDTOs) {

    return calculateChargeComponent(
            partnerBillingTerm, partnerExpenseBook, commercial, BigDecimal.ONE, chargeType, vendorAggregationDTOs);
  }

  /**
   * Wraps one commercial in a list; a null commercial becomes an empty list after filtering, which
   * gives a zero charge.
   */
  public List<ChangeLogComponent> calculateChargeComponent(
          PartnerBillingTerm partnerBillingTerm,
          PartnerExpenseBook partnerExpenseBook,
          PartnerBillingCommercialDTO commercial,
          BigDecimal multiplier,
          PartnerChargeType chargeType,
          Map<ServiceRequestType,Map<Duration,Map<Integer,ConsignmentAggregatedDetails>>> vendorAggregationDTOs) {
    return calculateChargeComponent(partnerBillingTerm, partnerExpenseBook, Collections.singletonList(commercial),
            multiplier, chargeType, vendorAggregationDTOs);
  }

  /**
   * Core calculation. The returned list holds at most one change log entry, and the book charge
   * amount is overwritten with the new total.
   */
  public List<ChangeLogComponent> calculateChargeComponent(
          PartnerBillingTerm partnerBillingTerm,
          PartnerExpenseBook partnerBook,
          List<PartnerBillingCommercialDTO> commercialsPassed,
          BigDecimal multiplier,
          PartnerChargeType chargeType,
          Map<ServiceRequestType,Map<Duration,Map<Integer,ConsignmentAggregatedDetails>>> vendorAggregationDTOs) {
    log.info("PartnerBillingHelperService - calculating charge for expenseBook: {}, cnote: {}",
            partnerBook.getCode(), partnerBook.getConsignmentDetails().getCnote());
    PartnerBillingTermDTO partnerBillingTermDTO = partnerBillingTermService.convert(partnerBillingTerm);
    // Filtering out null commercials here.
    List<PartnerBillingCommercialDTO> commercials = commercialsPassed.stream()
                                                                     .filter(Objects::nonNull)
                                                                     .collect(Collectors.toList());
    // Runs after the null filter but before the list-size check, so a missing freight or contract
    // returns quietly even for a list that would otherwise be rejected.
    if (!preHandle(partnerBillingTermDTO, partnerBook.getConsignmentDetails())) {
      return Collections.emptyList();
    }
    // Only RP_ADDITIONAL_FIXED_CHARGE may sum several commercials into one charge; any other type
    // with two or more non-null commercials throws.
    if (commercials.size() > 1 && !PartnerChargeType.RP_ADDITIONAL_FIXED_CHARGE.equals(chargeType)) {
      log.error("Invalid calculation, list of commercials only allowed for fixed commercials");
      throw new UnsupportedOperationException();
    }

    PartnerBookHelperService partnerBookHelperService =
            partnerBookService.getService(partnerBook.getRunSheet().getExpenseType());
    // Reuses the book's fixed charge whose type name equals the charge type. Otherwise it creates
    // one, marks it fixed and registers it on the book before any amount is computed, so a charge
    // exists even when the total is zero.
    PartnerBookCharge bookCharge =
            partnerBookHelperService.getChargeByBook(partnerBook).stream()
                    .filter(charge -> charge.getIsFixedCharge() && chargeType.name().equals(charge.getChargeType()))
                    .findFirst()
                    .orElseGet(() -> {
                      PartnerBookCharge charge = partnerBookHelperService.getNewCharge(partnerBook);
                      charge.setChargeType(chargeType.name());
                      charge.setIsFixedCharge(true);
                      partnerBookHelperService.addChargeByBook(partnerBook, charge);
                      return charge;
                    });
    // Running total over all commercials; it starts at zero, so an empty list yields a zero
    // charge.
    AtomicReference<BigDecimal> newCharge = new AtomicReference<>(BigDecimal.ZERO);
    for (PartnerBillingCommercialDTO commercial : commercials) {
      ConsignmentAggregatedDetails aggregationDetailsToBeUsed = getAggregatedDetails(vendorAggregationDTOs,
              commercial, partnerBook);
      // Each commercial may resolve a different aggregation, because duration and request type
      // come from the commercial.
      BigDecimal calculatedAmount = getCalculatedAmountAndUpdateBookCharge(partnerBillingTerm, aggregationDetailsToBeUsed,
              commercial, partnerBook, bookCharge, multiplier);

      newCharge.accumulateAndGet(calculatedAmount, BigDecimal::add);
    }

    List<ChangeLogComponent> changeLogComponents = new ArrayList<>();
    // A charge without an id gets no change log entry; only charges that already have an id report
    // a difference.
    if (bookCharge.getId() != null) {
      // Store change amount only if difference is substantial.
      BigDecimal changedAmount = CommonUtils.subtractNullSafe(newCharge.get(), bookCharge.getChargeAmount());
      // Logs only when the absolute difference is at least CHANGE_LOG_MIN_AMOUNT. The commons-lang
      // compare treats null as smaller, so a null difference never logs.
      if (ObjectUtils.compare(Constants.CHANGE_LOG_MIN_AMOUNT,
          changedAmount == null ? null : changedAmount.abs()) <= 0) {
        ChangeLogComponent changeLogComponent = new ChangeLogComponent();
        changeLogComponent.setChangeAmount(changedAmount);
        changeLogComponent.setChargeType(chargeType.name());
        changeLogComponent.setIsFixedCharge(true);
        changeLogComponents.add(changeLogComponent);
      }
    }
    // Overwritten only after the difference is taken, so the log compares against the previous
    // amount.
    bookCharge.setChargeAmount(newCharge.get());
    // Called for every charge type but acts only for BP_ODA.
    postProcess(partnerBook, partnerBillingTerm, chargeType);
    return changeLogComponents;
  }

  /**
   * Amount for one commercial. The fixed-charge branch leaves the book charge's rate and value
   * untouched and ignores the multiplier. The slab branch writes rate and value onto the shared
   * book charge, so with several commercials the last one's values remain.
   */
  private BigDecimal getCalculatedAmountAndUpdateBookCharge(
      PartnerBillingTerm partnerBillingTerm,
      ConsignmentAggregatedDetails aggregationDetailsToBeUsed,
      PartnerBillingCommercialDTO commercial,
      PartnerExpenseBook partnerBook,
      PartnerBookCharge bookCharge,
      BigDecimal multiplier
      ) {
    BigDecimal calculatedAmount;

    // This is the pro-rata multiplier if contract covers full duration
    // it will return 1, else some fractional value
    BigDecimal proRataMultiplier =
        calculateProRataMultiplier(
            partnerBillingTerm, commercial.getDuration(), partnerBook.getBookTimestamp());

    // The fixed charge is pro-rated, then split by the consignment's share of aggregate basic
    // freight, which must be non-zero. The quotient keeps the dividend's scale. Example: 10000 ×
    // 0.5000 × 200 / 50000 gives 20.
    if (commercial.getFixedCharge() != null) {
      calculatedAmount =
          commercial
              .getFixedCharge()
              .multiply(proRataMultiplier)
              .multiply(partnerBook.getConsignmentDetails().getBasicFreight())
              .divide(aggregationDetailsToBeUsed.getBasicFreight(), RoundingMode.HALF_UP);
    } else {
      // The slab rate already reflects pro-rating; the caller's multiplier scales it further
      // before it is stored.
      BigDecimal rate = getRate(commercial, proRataMultiplier, aggregationDetailsToBeUsed);
      rate = rate.multiply(multiplier);

      bookCharge.setRate(rate);
      bookCharge.setValue(getChargeComponentValue(commercial, partnerBook.getConsignmentDetails()));
      calculatedAmount = calculateChargeComponent(commercial, bookCharge.getValue(), rate);
    }
    return calculatedAmount;
  }

  /**
   * For BP_ODA, gets or creates the charge aggregation task for this term and run sheet and flags
   * it dirty; other types do nothing.
   */
  private void postProcess(PartnerExpenseBook partnerBook, PartnerBillingTerm partnerBillingTerm,
                           PartnerChargeType chargeType) {
    if (chargeType == PartnerChargeType.BP_ODA) {
      log.info("Marking oda task dirty for partner contract: {}, run sheet id: {}",
          partnerBillingTerm.getContractCode(), partnerBook.getRunSheet().getId());
      chargeAggregationTaskService
              .getOrCreate(
                      partnerBillingTerm,
                      partnerBook.getRunSheet())
              .setIsDirty(Boolean.TRUE);
    }
  }

  /**
   * Pro rata is used if first entry or last entries are not full days
   *
   * @param partnerBillingTerm   contract whose effective and expiry dates bound the period
   * @param duration             duration
   * @param forTimestamp  use to check when effectiveDate or expiryDate is not equal
   *                      to start or end of monthly/daily/weekly that timestamp falls to
   * @return pro rata multiplier
   */
  public BigDecimal calculateProRataMultiplier(
          PartnerBillingTerm partnerBillingTerm,
          Duration duration, Long forTimestamp) {
    // A NONE duration has no period, so no pro-rating applies.
    if (Duration.NONE.equals(duration)) {
      return BigDecimal.ONE;
    }

    // Period bounds come from the epoch id of the timestamp. The overlap with the contract's
    // effective and expiry dates is divided by the period length to four places.
    int durationId = DurationUtils.getDurationLocalEpochId(duration, forTimestamp);
    long durationFrom = DurationUtils.getDateTimeFromDurationId(duration, durationId).getMillis();
    // The start of the next duration minus 1 ms is the last instant of the current duration
    long durationTo =
        DurationUtils.getDateTimeFromDurationId(duration, durationId + 1).getMillis() - 1;

    Long fromTimestamp =
        Long.max(partnerBillingTerm.getEffectiveDate(), durationFrom);
    Long toTimestamp =
        Long.min(partnerBillingTerm.getExpiryDate(), durationTo);
    // Example: a daily period spans 86399999 ms. A contract starting at noon leaves 43199999 ms,
    // and 43199999 / 86399999 rounds to 0.5000, while full coverage gives exactly 1.0000.
    return BigDecimal.valueOf(toTimestamp - fromTimestamp)
        .divide(BigDecimal.valueOf(durationTo - durationFrom), 4, RoundingMode.HALF_UP);
  }

  /**
   * Rate from slabs. Sorts the commercial's slab list in place, so the DTO passed in stays
   * reordered.
   */
  private BigDecimal getRate(
      PartnerBillingCommercialDTO commercial,
      BigDecimal proRataMultiplier,
      ConsignmentAggregatedDetails aggregationDTO) {

    SlabBillingType billingType = commercial.getSlabBillingType();
    BigDecimal baseValue = getApplicableAmount(commercial, aggregationDTO);

    commercial.getSlabs().sort(PartnerBillingCommercialSlabDTO::compareTo);

    BigDecimal rate;

    // Incremental slabs get an effective rate over the base value; flat slabs take one slab's
    // value.
    if (SlabBillingType.INCREMENTAL.equals(billingType)) {
      rate = CommonUtils.calculateEffectiveRateForIncrementalSlabs(baseValue, commercial.getSlabs());
    } else {
      // ODA flat slabs are looked up on the unscaled base value.
      if (commercial.getChargeType().equals(PartnerChargeType.BP_ODA)) {
        proRataMultiplier = BigDecimal.ONE;
      }
      rate = calculateRateForFlatSlabs(commercial, baseValue, proRataMultiplier, aggregationDTO);
    }
    return rate;
  }

  /**
   * Flat-slab rate. For period-based commercials the base value is scaled back to a full period
   * before the slab lookup, and the matched slab is linked to the aggregation. With duration NONE
   * the first slab in current list order is used, and an empty slab list throws
   * ExpenseBillingException.
   */
  public BigDecimal calculateRateForFlatSlabs(
          PartnerBillingCommercialDTO commercial, BigDecimal baseValue, BigDecimal proRataMultiplier,
          ConsignmentAggregatedDetails aggregationDTO) {
    PartnerBillingCommercialSlabDTO slabDTO;
    if (!Duration.NONE.equals(commercial.getDuration())) {
      // Example: 30 tons with a multiplier of 0.5000 is matched as 60 tons; the quotient keeps the
      // base value's scale.
      slabDTO = CommonUtils.getSlab(commercial.getSlabs(), baseValue.divide(proRataMultiplier, RoundingMode.HALF_UP));
      associate(slabDTO.getSlabEntity(), aggregationDTO);
    } else {
      slabDTO =
              commercial.getSlabs().stream()
                      .findFirst()
                      .orElseThrow(
                              () ->
                                      new ExpenseBillingException(
                                              "No slabs found for " + commercial.getChargeType()));
    }
    return slabDTO.getValue();
  }

  /**
   * Copies entity fields positionally, so the order must match the DTO constructor. Freight
   * components and duration each fill two of its slots.
   */
  public PartnerBillingCommercialDTO convertPartnerCommercialToDTO(
          PartnerBillingCommercial commercial) {
    return new PartnerBillingCommercialDTO(
            commercial.getChargeType(),
            commercial.getChargeSubType(),
            commercial.getDuration(),
            commercial.getCalculationType(),
            commercial.getPartnerServiceType(),
            commercial.getWeightType(),
            commercial.getChargeBasis(),
            commercial.getSlabType(),
            commercial.getSlabBillingType(),
            commercial.getServiceRequestType(),
            commercial.getFreightComponents(),
            commercial.getExceptionalGroupType(),
            commercial.getOdaType(),
            commercial.getFloorCutoff(),
            commercial.getFixedCharge(),
            commercial.getMinimumChargePerSheet(),
            commercial.getMaximumChargePerSheet(),
            commercial.getFreightComponents(),
            convertPartnerCommercialSlabListToDTOList(commercial.getPartnerCommercialSlabs()),
            commercial.getMaxRunCountPerMaxRunDuration(),
            commercial.getDuration(),
            commercial.getIsPerFloor());
  }

  /**
   * Converts each slab in list order.
   */
  public List<PartnerBillingCommercialSlabDTO> convertPartnerCommercialSlabListToDTOList(
          List<PartnerCommercialSlab> partnerCommercialSlabs) {
    return partnerCommercialSlabs.stream()
            .map(this::convertPartnerCommercialSlabToDTO)
            .collect(Collectors.toList());
  }

  public PartnerBillingCommercialSlabDTO convertPartnerCommercialSlabToDTO(
          PartnerCommercialSlab partnerCommercialSlabs) {
    // Keeps the entity itself in the DTO so associate can later link the matched slab entity to an
    // aggregation.
    return new PartnerBillingCommercialSlabDTO(
            partnerCommercialSlabs,
            partnerCommercialSlabs.getFrom(),
            partnerCommercialSlabs.getTo(),
            partnerCommercialSlabs.getValue());
  }
}
