/*
 * Turns vendor contract activation events for two contract kinds, BP and RP, into a
 * PartnerBillingTerm entity tree, stores it, and reads stored terms back for billing. Both
 * activation handlers start with a shared duplicate check that builds the bare term. Each then
 * fills in vendor, OU and site codes and a list of PartnerBillingCommercial rows, each carrying
 * PartnerCommercialSlab rows. Every commercial is linked back to the term before one repository
 * save. Expiry, discard and minimum-guarantee events change terms looked up through the
 * repository, and the public convert method reshapes a stored term into a DTO keyed by service
 * type and then charge type.
 */
package com.dortavik.expense.billing.service.partner.impl;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.bp.BPCommercialChargeDTO;
import com.dortavik.compass.vendorcontractapi.dto.bp.BPContractCommercialDTO;
import com.dortavik.compass.vendorcontractapi.dto.bp.BPContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.bp.BPExceptionalCommercialDTO;
import com.dortavik.compass.vendorcontractapi.dto.rp.RPCommercialChargeDTO;
import com.dortavik.compass.vendorcontractapi.dto.rp.RPContractCommercialDTO;
import com.dortavik.compass.vendorcontractapi.dto.rp.RPContractDTO;
import com.dortavik.compass.vendorcontractapi.enums.ChargeType;
import com.dortavik.compass.vendorcontractapi.enums.ExceptionalGroupType;
import com.dortavik.compass.vendorcontractapi.enums.bp.CommercialType;
import com.dortavik.compass.vendorcontractapi.enums.bp.MGPeriod;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.compass.vendorcontractapi.enums.rp.FreightComponent;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingCommercial;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingCommercialExceptionalCode;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerCommercialSlab;
import com.dortavik.expense.billing.enums.ConsignmentVariable;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.CalculationType;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialSlabDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingTermDTO;
import com.dortavik.expense.billing.repository.mysql.partner.PartnerBillingTermRepository;
import com.dortavik.expense.billing.service.partner.ChargeAggregationTaskService;
import com.dortavik.expense.billing.service.partner.MinimumGuaranteeDurationAllowedService;
import com.dortavik.expense.billing.service.partner.PartnerBillingTermService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only fields are the three injected collaborators below, so no data is kept
 * between calls.
 */
@SuppressWarnings("Duplicates")
@Service
@Slf4j
public class PartnerBillingTermServiceImpl implements PartnerBillingTermService {

  /**
   * Reads and saves PartnerBillingTerm rows; every activation, lookup and event handler here goes
   * through it.
   */
  @Autowired
  private PartnerBillingTermRepository partnerBillingTermRepository;
  /**
   * Records which minimum-guarantee period is allowed; used only by setMinimumGuaranteeAllowed.
   */
  @Autowired
  private MinimumGuaranteeDurationAllowedService minimumGuaranteeDurationAllowedService;
  /**
   * Supplies the per-term, per-duration-id aggregation task that setMinimumGuaranteeAllowed marks
   * dirty.
   */
  @Autowired
  private ChargeAggregationTaskService chargeAggregationTaskService;


  /**
   * Shared first step of both activation handlers. If the contract code already has an active
   * term, the event is logged and null is returned, and the caller then stops without saving, so a
   * replayed event adds no duplicate term. Otherwise it returns an unsaved term holding only the
   * fields common to every contract type; vendor, OU, site and commercials are left to the caller.
   */
  private PartnerBillingTerm preHandlePartnerContractActivation(VendorContractDTO vendorContractDTO) {
    PartnerBillingTerm existingPartnerBillingTerm = partnerBillingTermRepository
        .findByContractCodeAndIsActiveIsTrue(vendorContractDTO.getCode());

    if (existingPartnerBillingTerm != null) {
      log.error(
          "Received a duplicate contract activation event {}",
          vendorContractDTO);
      return null;
    }

    PartnerBillingTerm partnerBillingTerm = new PartnerBillingTerm();
    partnerBillingTerm.setExpenseType(vendorContractDTO.getExpenseType());
    partnerBillingTerm.setContractCode(vendorContractDTO.getCode());
    partnerBillingTerm.setExpenseType(vendorContractDTO.getExpenseType());
    partnerBillingTerm.setEffectiveDate(vendorContractDTO.getEffectiveDate());
    partnerBillingTerm.setExpiryDate(vendorContractDTO.getExpiryDate());
    return partnerBillingTerm;
  }

  @Override
  @Transactional
  public void handleBPContractActivation(BPContractDTO bpContractDTO) {
    PartnerBillingTerm partnerBillingTerm = preHandlePartnerContractActivation(bpContractDTO);

    // Null means an active term for this code already exists, so nothing is written.
    if (partnerBillingTerm == null) {
      return;
    }

    partnerBillingTerm.setVendorCode(bpContractDTO.getContractProfileDTO().getVendorCode());
    partnerBillingTerm.setOuCode(bpContractDTO.getContractProfileDTO().getOuDetails().getOuCode());
    partnerBillingTerm.setSiteCode(bpContractDTO.getContractProfileDTO().getSiteCode());
    // The list is created here because the pickup, delivery and minimum-guarantee commercials
    // below are all appended to it, in that order.
    partnerBillingTerm.setPartnerBillingCommercials(new ArrayList<>());

    partnerBillingTerm.getPartnerBillingCommercials().addAll(
        getPartnerBillingCommercial(bpContractDTO.getPickupCommercial(), PartnerServiceType.PICKUP));
    partnerBillingTerm.getPartnerBillingCommercials().addAll(
        getPartnerBillingCommercial(bpContractDTO.getDeliveryCommercial(), PartnerServiceType.DELIVERY));

    // A minimum guarantee is recorded only when both the guarantee block and its amount are
    // present. A block without an amount adds nothing and leaves the term's guarantee expiry
    // unset.
    if (bpContractDTO.getContractProfileDTO().getMinimumGuaranteeDTO() != null
        && bpContractDTO.getContractProfileDTO()
        .getMinimumGuaranteeDTO().getMgAmount() != null) {
      partnerBillingTerm.setMinimumGuaranteeExpiryDate(bpContractDTO
          .getContractProfileDTO().getMinimumGuaranteeDTO().getMgExpiryDate());

      // The guarantee is stored as a FIXED pickup commercial whose fixedCharge is the guarantee
      // amount, with no slabs and an empty freight-component list. Its period comes from
      // mapMGPeriod, which throws for anything but monthly or fortnightly.
      PartnerBillingCommercial minimumGuarantee = new PartnerBillingCommercial();
      minimumGuarantee.setDuration(
          mapMGPeriod(bpContractDTO
              .getContractProfileDTO()
              .getMinimumGuaranteeDTO()
              .getMgPeriod()));
      minimumGuarantee.setChargeType(PartnerChargeType.BP_MINIMUM_GUARANTEE);
      minimumGuarantee.setCalculationType(CalculationType.FIXED);
      minimumGuarantee.setPartnerServiceType(PartnerServiceType.PICKUP);
      minimumGuarantee.setFixedCharge(bpContractDTO.getContractProfileDTO().getMinimumGuaranteeDTO()
          .getMgAmount());
      minimumGuarantee.setFreightComponents(Collections.emptyList());
      partnerBillingTerm.getPartnerBillingCommercials().add(minimumGuarantee);
    }

    // Every commercial, the guarantee included, gets its parent link here so the whole tree is in
    // place for the single save below.
    partnerBillingTerm.getPartnerBillingCommercials()
        .forEach(commercial -> commercial.setPartnerBillingTerm(partnerBillingTerm));

    partnerBillingTermRepository.save(partnerBillingTerm);
  }

  /**
   * Only MONTHLY and FORTNIGHTLY are mapped; any other period throws UnsupportedOperationException
   * before the save, so the activation stores nothing. A null period fails in the switch itself
   * with a NullPointerException.
   */
  private Duration mapMGPeriod(MGPeriod period) {
    switch (period) {
      case MONTHLY:
        return Duration.MONTH;
      case FORTNIGHTLY:
        return Duration.FORTNIGHT;
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Maps the contract-side duration to the billing Duration. Unlike mapMGPeriod, a null period is
   * accepted and becomes Duration.NONE. WEEKLY maps to WEEK_OF_MONTH, and any unlisted value
   * throws UnsupportedOperationException. Used by the BP ODA run limits and the RP additional
   * charges.
   */
  private Duration mapRPDuration(com.dortavik.compass.vendorcontractapi.enums.rp.Duration period) {
    if (period == null)
      return Duration.NONE;

    switch (period) {
      case MONTHLY:
        return Duration.MONTH;
      case FORTNIGHTLY:
        return Duration.FORTNIGHT;
      case WEEKLY:
        return Duration.WEEK_OF_MONTH;
      case DAILY:
        return Duration.DAY;
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Expands one side of a BP contract, pickup or delivery, into commercials tagged with that
   * service type. A missing side yields an empty list, so a contract with only a delivery
   * commercial adds nothing for pickup.
   */
  private List<PartnerBillingCommercial> getPartnerBillingCommercial(
      BPContractCommercialDTO bpContractCommercialDTO,
      PartnerServiceType partnerServiceType) {

    if (bpContractCommercialDTO == null) {
      return Collections.emptyList();
    }

    List<PartnerBillingCommercial> commercials = new ArrayList<>();

    // The four standard charges are requested even when absent from the DTO; the single-charge
    // builder returns null for a missing one, and those nulls are removed at the end.
    commercials.add(getPartnerBillingCommercial(
        bpContractCommercialDTO.getBaseCharge(),
        PartnerChargeType.BP_BASE,
        partnerServiceType));
    commercials.add(getPartnerBillingCommercial(
        bpContractCommercialDTO.getBranchHandlingCharge(),
        PartnerChargeType.BP_BRANCH_HANDLING,
        partnerServiceType));
    commercials.add(getPartnerBillingCommercial(
        bpContractCommercialDTO.getMiddleMileCharge(),
        PartnerChargeType.BP_MIDDLE_MILE,
        partnerServiceType));
    commercials.add(getPartnerBillingCommercial(
        bpContractCommercialDTO.getAdditionalWeightCharge(),
        PartnerChargeType.BP_ADDITIONAL_WEIGHT,
        partnerServiceType));

    // Floor, ODA and exceptional commercials follow the standard four. The resulting order is
    // base, branch handling, middle mile, additional weight, floor, ODA entries, then exceptional
    // entries, minus any nulls.
    addFloorCommercials(bpContractCommercialDTO, commercials, partnerServiceType);

    addOdaCommercials(bpContractCommercialDTO, commercials, partnerServiceType);

    addExceptionalCommercials(bpContractCommercialDTO, commercials, partnerServiceType);

    // Drops the nulls left by absent charges; for example, a side with only base and middle-mile
    // charges and no floor, ODA or exceptional entries returns two commercials.
    return commercials.stream().filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * Adds one BP_FLOOR commercial carrying the floor cutoff and per-floor flag, and only when the
   * DTO has a floor charge. The builder's null result for a missing charge is what keeps the
   * getFloorChargeDTO reads below from running on an absent charge.
   */
  private void addFloorCommercials(BPContractCommercialDTO bpContractCommercialDTO,
                                   List<PartnerBillingCommercial> commercials,
                                   PartnerServiceType partnerServiceType) {
    PartnerBillingCommercial floorCommercial = getPartnerBillingCommercial(
        bpContractCommercialDTO.getFloorChargeDTO(),
        PartnerChargeType.BP_FLOOR, partnerServiceType);

    if (floorCommercial != null) {
      floorCommercial.setFloorCutoff(bpContractCommercialDTO.getFloorChargeDTO().getCutOffFloor());
      floorCommercial.setIsPerFloor(bpContractCommercialDTO.getFloorChargeDTO().getIsPerFloor());
      commercials.add(floorCommercial);
    }
  }

  /**
   * Adds one BP_ODA commercial per ODA entry, carrying its ODA type, the per-sheet minimum and
   * maximum rates, and the run-count limit with its duration. An empty or null list adds none.
   */
  private void addOdaCommercials(BPContractCommercialDTO bpContractCommercialDTO,
                                 List<PartnerBillingCommercial> commercials,
                                 PartnerServiceType partnerServiceType) {
    if (CollectionUtils.isNotEmpty(bpContractCommercialDTO.getOdaChargeDTOS())) {
      bpContractCommercialDTO.getOdaChargeDTOS().forEach(bpodaChargeDTO -> {
        PartnerBillingCommercial odaCommercial = getPartnerBillingCommercial(bpodaChargeDTO,
            PartnerChargeType.BP_ODA, partnerServiceType);

        odaCommercial.setOdaType(bpodaChargeDTO.getOdaType());
        odaCommercial.setMinimumChargePerSheet(bpodaChargeDTO.getMinimumRate());
        odaCommercial.setMaximumChargePerSheet(bpodaChargeDTO.getMaximumRate());

        // The run-limit duration goes through the RP mapping, so a missing duration type is stored
        // as Duration.NONE instead of failing.
        odaCommercial.setMaxRunDuration(mapRPDuration(bpodaChargeDTO.getMaxAllowedRunsCountDurationType()));
        odaCommercial.setMaxRunCountPerMaxRunDuration(bpodaChargeDTO.getMaxAllowedRunsPerDuration());

        commercials.add(odaCommercial);
      });
    }
  }

  /**
   * Adds one commercial per exceptional entry, each with its group type and the client or pin
   * codes it applies to.
   */
  private void addExceptionalCommercials(BPContractCommercialDTO bpContractCommercialDTO,
                                         List<PartnerBillingCommercial> commercials,
                                         PartnerServiceType partnerServiceType) {
    if (CollectionUtils.isNotEmpty(bpContractCommercialDTO.getExceptionalCommercialDTOS())) {
      bpContractCommercialDTO.getExceptionalCommercialDTOS().forEach(bpExceptionalCommercialDTO -> {
        PartnerChargeType partnerChargeType;
        // Only BASE and MIDDLE_MILE exceptional types are mapped. Any other type throws
        // ExpenseBillingException with the whole side's DTO in the message, and since the save
        // comes last, nothing from the contract is stored.
        switch (bpExceptionalCommercialDTO.getExceptionalCommercialType()) {
          case BASE:
            partnerChargeType = PartnerChargeType.BP_BASE_EXCEPTIONAL;
            break;
          case MIDDLE_MILE:
            partnerChargeType = PartnerChargeType.BP_MIDDLE_MILE_EXCEPTIONAL;
            break;
          default:
            throw new ExpenseBillingException(String.format("Unsupported Exceptional Commercial "
                + "found in contract: %s", bpContractCommercialDTO));
        }

        PartnerBillingCommercial exceptionalCommercial = getPartnerBillingCommercial(
            bpExceptionalCommercialDTO,
            partnerChargeType, partnerServiceType);

        exceptionalCommercial.setExceptionalGroupType(bpExceptionalCommercialDTO
            .getExceptionalGroupType());
        // The codes carry a back-link to this commercial, so the commercial must be built before
        // the codes are created.
        exceptionalCommercial.setPartnerBillingCommercialExceptionalCodes(
            createExceptionalCodes(bpExceptionalCommercialDTO.getClientCodes(),
                bpExceptionalCommercialDTO.getPinCodes(),
                bpExceptionalCommercialDTO.getExceptionalGroupType(),
                bpExceptionalCommercialDTO.getExceptionalCommercialType(),
                exceptionalCommercial));

        commercials.add(exceptionalCommercial);
      });
    }
  }

  /**
   * Builds one exceptional-code row per code, each linked to the given commercial. The count comes
   * from the client-code list when it has entries, and from the pin-code list otherwise. For
   * example, three client codes and five pin codes give three rows, while no client codes and two
   * pin codes give two. Each row's code is picked by index through getCodeByType, which is why the
   * inputs are first wrapped in a BPExceptionalCommercialDTO together with the group type.
   */
  private List<PartnerBillingCommercialExceptionalCode> createExceptionalCodes(
      List<String> clientCodes,
      List<String> pinCodes,
      ExceptionalGroupType exceptionalGroupType,
      CommercialType commercialType,
      PartnerBillingCommercial commercial) {
    BPExceptionalCommercialDTO exceptionalCommercialDTO = new BPExceptionalCommercialDTO(
        commercialType, exceptionalGroupType, clientCodes, pinCodes);

    int size = CollectionUtils.isNotEmpty(exceptionalCommercialDTO.getClientCodes())
        ? exceptionalCommercialDTO.getClientCodes().size()
        : exceptionalCommercialDTO.getPinCodes().size();

    List<PartnerBillingCommercialExceptionalCode> exceptionalCodes = new ArrayList<>();
    IntStream.range(0, size).forEach(index -> {
      PartnerBillingCommercialExceptionalCode exceptionalCode = new PartnerBillingCommercialExceptionalCode();
      exceptionalCode.setPartnerBillingCommercial(commercial);
      exceptionalCode.setCode(exceptionalCommercialDTO.getCodeByType(index));
      exceptionalCodes.add(exceptionalCode);
    });

    return exceptionalCodes;
  }

  /**
   * Builds one dependent, monthly BP commercial from a charge DTO, or returns null when the charge
   * is absent so callers can skip it. Freight components are fixed to the BP basic-freight field,
   * and each slab DTO becomes one slab holding its from, to and value.
   */
  private PartnerBillingCommercial getPartnerBillingCommercial(
      BPCommercialChargeDTO bpCommercialChargeDTO, PartnerChargeType chargeType,
      PartnerServiceType partnerServiceType) {

    if (bpCommercialChargeDTO == null) {
      return null;
    }

    PartnerBillingCommercial partnerBillingCommercial = new PartnerBillingCommercial();
    partnerBillingCommercial.setChargeType(chargeType);
    // valueOf throws IllegalArgumentException when the slab-applicability string is not exactly
    // the name of a ServiceRequestType constant.
    partnerBillingCommercial.setServiceRequestType(
        ServiceRequestType.valueOf(bpCommercialChargeDTO.getSlabApplicability()));
    partnerBillingCommercial.setWeightType(bpCommercialChargeDTO.getWeightType());
    partnerBillingCommercial.setChargeBasis(bpCommercialChargeDTO.getChargeType());
    partnerBillingCommercial.setSlabType(bpCommercialChargeDTO.getSlabType());
    partnerBillingCommercial.setSlabBillingType(bpCommercialChargeDTO.getSlabBillingType());
    partnerBillingCommercial.setCalculationType(CalculationType.DEPENDENT);
    partnerBillingCommercial.setDuration(Duration.MONTH);
    // Must be set before the slabs are built, because for FREIGHT_PER_MONTH slab types
    // getDependentColumns returns this freight-component list.
    partnerBillingCommercial.setFreightComponents(Collections.singletonList(
        ConsignmentVariable.BP_BASIC_FREIGHT.getFieldName()));
    partnerBillingCommercial.setPartnerServiceType(partnerServiceType);

    // Dependent columns are recomputed for each slab from the commercial's own slab and weight
    // type, so all slabs of one commercial end up with the same columns.
    partnerBillingCommercial.setPartnerCommercialSlabs(
        bpCommercialChargeDTO.getSlabDTOS().stream()
            .map(rpSlabDTO -> convert(partnerBillingCommercial,
                rpSlabDTO.getFrom(),
                rpSlabDTO.getTo(),
                rpSlabDTO.getValue(),
                getDependentColumns(partnerBillingCommercial)))

            .collect(Collectors.toList()));

    return partnerBillingCommercial;
  }

  /**
   * Picks the consignment fields that a slab's range is measured against. TONS_PER_MONTH uses the
   * charged or actual weight field according to the weight type, and any other weight type falls
   * out of the inner switch to the throw below. FREIGHT_PER_MONTH returns the commercial's freight
   * components. Every other slab type throws UnsupportedOperationException.
   */
  private List<String> getDependentColumns(PartnerBillingCommercial commercial) {
    switch (commercial.getSlabType()) {
      case TONS_PER_MONTH:
        switch (commercial.getWeightType()) {
          case CHARGED:
            return Collections.singletonList(ConsignmentVariable.CHARGED_WEIGHT.getFieldName());
          case ACTUAL:
            return Collections.singletonList(ConsignmentVariable.ACTUAL_WEIGHT.getFieldName());
        }
        throw new UnsupportedOperationException();
      case FREIGHT_PER_MONTH:
        return commercial.getFreightComponents();
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * RP counterpart of the BP handler. It runs the same duplicate check and sets the same profile
   * fields, but its commercials come from a single RP commercial block, with no pickup/delivery
   * split and no minimum guarantee.
   */
  @Override
  @Transactional
  public void handleRPContractActivation(RPContractDTO rpContractDTO) {
    PartnerBillingTerm partnerBillingTerm = preHandlePartnerContractActivation(rpContractDTO);

    if (partnerBillingTerm == null) {
      return;
    }

    partnerBillingTerm.setVendorCode(rpContractDTO.getContractProfileDTO().getVendorCode());
    partnerBillingTerm.setOuCode(rpContractDTO.getContractProfileDTO().getOuDetails().getOuCode());
    partnerBillingTerm.setSiteCode(rpContractDTO.getContractProfileDTO().getSiteCode());
    partnerBillingTerm.setPartnerBillingCommercials(getRPBillingCommercials(rpContractDTO.getCommercial()));
    // As in the BP path, each commercial is linked to the term before the single save.
    partnerBillingTerm.getPartnerBillingCommercials()
        .forEach(commercial -> commercial.setPartnerBillingTerm(partnerBillingTerm));

    partnerBillingTermRepository.save(partnerBillingTerm);
  }

  /**
   * Returns the terms of one vendor and expense type that are effective at the timestamp, as
   * defined by the repository query.
   */
  @Override
  public List<PartnerBillingTerm> getPartnerContracts(String vendorCode, ExpenseType expenseType, Long timestamp) {
    return partnerBillingTermRepository.findByVendorCodeAndExpenseTypeAndEffectiveAsOn(vendorCode, expenseType, timestamp);
  }

  /**
   * Returns the terms effective at the timestamp across all vendors and expense types.
   */
  @Override
  public List<PartnerBillingTerm> getPartnerContracts(Long timestamp) {
    return partnerBillingTermRepository.findAllEffectiveAsOn(timestamp);
  }

  /**
   * Returns the active terms for the vendor and expense type, with no date filter.
   */
  @Override
  public List<PartnerBillingTerm> getPartnerContracts(String vendorCode, ExpenseType expenseType) {
    return partnerBillingTermRepository.findByVendorCodeAndExpenseTypeAndIsActiveIsTrue(
        vendorCode,
        expenseType);
  }

  /**
   * Returns the vendor's terms effective at the timestamp, across every expense type.
   */
  @Override
  public List<PartnerBillingTerm> getAllPartnerContractsEffectiveAsOf(String vendorCode, Long timestamp) {
    return partnerBillingTermRepository.findAllByVendorCodeAndEffectiveAsOn(
        vendorCode,
        timestamp);
  }

  /**
   * Expands an RP commercial block into pickup commercials. Base, handling and incentive come
   * first, then one RP_BASE_EXCEPTIONAL per exceptional entry, then one fixed commercial per
   * additional charge. Absent standard charges come back null and are dropped at the end.
   */
  private List<PartnerBillingCommercial> getRPBillingCommercials(
      RPContractCommercialDTO rpContractCommercialDTO) {
    List<PartnerBillingCommercial> billingCommercials = new ArrayList<>();

    billingCommercials.add(getRPBillingCommercial(PartnerChargeType.RP_BASE,
        rpContractCommercialDTO.getBaseCharge()));
    billingCommercials.add(getRPBillingCommercial(PartnerChargeType.RP_HANDLING,
        rpContractCommercialDTO.getHandlingCharge()));
    billingCommercials.add(getRPBillingCommercial(PartnerChargeType.RP_INCENTIVE,
        rpContractCommercialDTO.getIncentive()));

    if (CollectionUtils.isNotEmpty(rpContractCommercialDTO.getExceptionalCommercialDTOS())) {
      rpContractCommercialDTO.getExceptionalCommercialDTOS()
          .forEach(rpExceptionalCommercialDTO -> {
            // Every RP exceptional entry becomes a base-exceptional commercial, and its codes are
            // built with CommercialType.BASE.
            PartnerBillingCommercial exceptionalCommercial = getRPBillingCommercial(
                PartnerChargeType.RP_BASE_EXCEPTIONAL, rpExceptionalCommercialDTO);

            exceptionalCommercial.setExceptionalGroupType(
                rpExceptionalCommercialDTO.getExceptionalGroupType());

            exceptionalCommercial.setPartnerBillingCommercialExceptionalCodes(
                createExceptionalCodes(rpExceptionalCommercialDTO.getClientCodes(),
                    rpExceptionalCommercialDTO.getPinCodes(),
                    rpExceptionalCommercialDTO.getExceptionalGroupType(),
                    CommercialType.BASE, exceptionalCommercial));

            billingCommercials.add(exceptionalCommercial);
          });
    }

    // Each additional charge becomes a FIXED commercial. Its amount is held in fixedCharge, its
    // period comes from mapRPDuration (null becomes NONE), and the charge's own type name is kept
    // as the charge subtype.
    if (CollectionUtils.isNotEmpty(rpContractCommercialDTO.getRpAdditionalChargeDTOS())) {
      rpContractCommercialDTO.getRpAdditionalChargeDTOS()
          .forEach(rpAdditionalChargeDTO -> {
            PartnerBillingCommercial fixedCommercial =
                new PartnerBillingCommercial();

            fixedCommercial.setFixedCharge(rpAdditionalChargeDTO.getAmount());
            fixedCommercial.setChargeType(PartnerChargeType.RP_ADDITIONAL_FIXED_CHARGE);
            fixedCommercial.setDuration(mapRPDuration(rpAdditionalChargeDTO.getDuration()));
            fixedCommercial.setCalculationType(CalculationType.FIXED);
            fixedCommercial.setChargeBasis(ChargeType.FREIGHT);
            fixedCommercial.setPartnerServiceType(PartnerServiceType.PICKUP);
            fixedCommercial.setServiceRequestType(ServiceRequestType.PICKUP);
            fixedCommercial.setChargeSubType(rpAdditionalChargeDTO.getChargeType().name());

            // Each fixed commercial gets exactly one slab, with from and to of -1, a value of zero
            // and no dependent columns; the amount itself is carried by fixedCharge, not by the
            // slab.
            fixedCommercial.setPartnerCommercialSlabs(Collections.singletonList(
                convert(
                    fixedCommercial,
                    BigDecimal.ONE.negate(),
                    BigDecimal.ONE.negate(),
                    BigDecimal.ZERO,
                    Collections.emptyList())));

            billingCommercials.add(fixedCommercial);
          });
    }

    return billingCommercials.stream().filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * RP version of the single-charge builder, returning null for an absent charge. Unlike the BP
   * builder, it always sets the service request type to PICKUP and takes freight components from
   * the charge DTO, each mapped through mapFreightComponent, instead of using a fixed list.
   */
  private PartnerBillingCommercial getRPBillingCommercial(
      PartnerChargeType chargeType,
      RPCommercialChargeDTO rpCommercialChargeDTO) {

    if (rpCommercialChargeDTO == null) {
      return null;
    }

    PartnerBillingCommercial partnerBillingCommercial = new PartnerBillingCommercial();
    partnerBillingCommercial.setChargeType(chargeType);
    partnerBillingCommercial.setServiceRequestType(ServiceRequestType.PICKUP);
    partnerBillingCommercial.setWeightType(rpCommercialChargeDTO.getWeightType());
    partnerBillingCommercial.setChargeBasis(rpCommercialChargeDTO.getChargeType());
    partnerBillingCommercial.setSlabType(rpCommercialChargeDTO.getSlabType());
    partnerBillingCommercial.setSlabBillingType(rpCommercialChargeDTO.getSlabBillingType());
    partnerBillingCommercial.setCalculationType(CalculationType.DEPENDENT);
    partnerBillingCommercial.setDuration(Duration.MONTH);
    // Set before the slabs for the same reason as in the BP builder: FREIGHT_PER_MONTH slabs use
    // these names as their dependent columns.
    partnerBillingCommercial.setFreightComponents(
        rpCommercialChargeDTO.getFreightComponents().stream()
            .map(this::mapFreightComponent)
            .collect(Collectors.toList()));
    partnerBillingCommercial.setPartnerServiceType(PartnerServiceType.PICKUP);

    partnerBillingCommercial.setPartnerCommercialSlabs(
        rpCommercialChargeDTO.getSlabDTOS().stream()
            .map(rpSlabDTO -> convert(partnerBillingCommercial,
                rpSlabDTO.getFrom(),
                rpSlabDTO.getTo(),
                rpSlabDTO.getValue(),
                getDependentColumns(partnerBillingCommercial)))

            .collect(Collectors.toList()));

    return partnerBillingCommercial;
  }

  /**
   * One-to-one mapping from contract freight components to consignment field names. A component
   * not listed throws UnsupportedOperationException, which aborts the RP activation before
   * anything is saved.
   */
  private String mapFreightComponent(FreightComponent freightComponent) {
    switch(freightComponent) {
      case BASIC_FREIGHT: return ConsignmentVariable.BASIC_FREIGHT.getFieldName();
      case LIABILITY: return ConsignmentVariable.LIABILITY.getFieldName();
      case FUEL_SURCHARGE: return ConsignmentVariable.FUEL_SURCHARGE.getFieldName();
      case PROCESSING_CHARGES: return ConsignmentVariable.PROCESSING_CHARGES.getFieldName();
      case GREEN_TAX: return ConsignmentVariable.GREEN_TAX.getFieldName();
      case ODA: return ConsignmentVariable.ODA.getFieldName();
      case HANDLING_CHARGES: return ConsignmentVariable.HANDLING_CHARGES.getFieldName();
      case APPOINTMENT_DELIVERY: return ConsignmentVariable.APPOINTMENT_DELIVERY.getFieldName();
      case MALL_DELIVERY: return ConsignmentVariable.MALL_DELIVERY.getFieldName();
      case FOD: return ConsignmentVariable.FOD.getFieldName();
      case COD_DOD: return ConsignmentVariable.COD_DOD.getFieldName();
      case HARD_COPY_POD: return ConsignmentVariable.HARD_COPY_POD.getFieldName();
      case OTHER_ADJUSTMENTS: return ConsignmentVariable.OTHER_ADJUSTMENTS.getFieldName();
      case TOTAL_FREIGHT: return ConsignmentVariable.TOTAL_FREIGHT.getFieldName();
      case DISCOUNTS: return ConsignmentVariable.DISCOUNTS.getFieldName();
      case METRO_CONGESTION: return ConsignmentVariable.METRO_CONGESTION.getFieldName();
      case CANTEEN_DELIVERY: return ConsignmentVariable.CANTEEN_DELIVERY.getFieldName();
      case HAZARDOUS_HANDLING: return ConsignmentVariable.HAZARDOUS_HANDLING.getFieldName();
      case LIQUID_HANDLING: return ConsignmentVariable.LIQUID_HANDLING.getFieldName();
      case SEZ_DELIVERY: return ConsignmentVariable.SEZ_DELIVERY.getFieldName();
      case GOVERNMENT_COMPOUND_DELIVERY:
        return ConsignmentVariable.GOVERNMENT_COMPOUND_DELIVERY.getFieldName();
      case RAILWAY_DELIVERY: return ConsignmentVariable.RAILWAY_DELIVERY.getFieldName();
      case HIGHER_FLOOR_DELIVERY: return ConsignmentVariable.HIGHER_FLOOR_DELIVERY.getFieldName();
      case DELIVERY_REATTEMPT: return ConsignmentVariable.DELIVERY_REATTEMPT.getFieldName();
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Chooses the term for the vendor and expense type that is effective at the booking time. It
   * prefers a term whose OU code equals ouCode ignoring case, falls back to a term whose OU code
   * is STANDARD, and returns null when neither exists. When several terms match at the same level,
   * findAny does not define which one is returned.
   */
  @Override
  public PartnerBillingTerm getPartnerContractFallbackToStandard(String vendorCode,
                                                                 ExpenseType expenseType,
                                                                 Long bookTimestamp,
                                                                 String ouCode) {
    List<PartnerBillingTerm> billingTerms = partnerBillingTermRepository
        .findByVendorCodeAndExpenseTypeAndEffectiveAtAndOuCodeIn(vendorCode,
            expenseType, bookTimestamp, Arrays.asList(ouCode, "STANDARD"));

    return billingTerms.stream()
        .filter(term -> ouCode.equalsIgnoreCase(term.getOuCode())).findAny()
        .orElseGet(() -> billingTerms.stream()
            .filter(term -> "STANDARD".equalsIgnoreCase(term.getOuCode())).findAny().orElse(null));
  }

  /**
   * Turns a term into a DTO whose commercials are grouped first by service type and then by charge
   * type.
   */
  @Override
  public PartnerBillingTermDTO convert(PartnerBillingTerm partnerBillingTerm) {
    if (partnerBillingTerm == null) {
      return null;
    }

    PartnerBillingTermDTO billingTermDTO = new PartnerBillingTermDTO();
    billingTermDTO.setContractCode(partnerBillingTerm.getContractCode());
    billingTermDTO.setOuCode(partnerBillingTerm.getContractCode());
    billingTermDTO.setExpenseType(partnerBillingTerm.getExpenseType());
    billingTermDTO.setVendorCode(partnerBillingTerm.getVendorCode());
    billingTermDTO.setOuCode(partnerBillingTerm.getOuCode());
    billingTermDTO.setEffectiveDate(partnerBillingTerm.getEffectiveDate());
    billingTermDTO.setExpiryDate(partnerBillingTerm.getExpiryDate());
    billingTermDTO.setMinimumGuaranteeExpiryDate(partnerBillingTerm.getMinimumGuaranteeExpiryDate());
    // Both service-type maps are pre-filled with an empty list for every PartnerChargeType, so a
    // charge type the term lacks still maps to an empty list. For example, a BP term without ODA
    // charges gives an empty BP_ODA list under both PICKUP and DELIVERY.
    billingTermDTO.setPartnerBillingCommercials(new EnumMap<>(PartnerServiceType.class));

    billingTermDTO.getPartnerBillingCommercials().put(PartnerServiceType.PICKUP,
        new EnumMap<>(PartnerChargeType.class));
    billingTermDTO.getPartnerBillingCommercials().put(PartnerServiceType.DELIVERY,
        new EnumMap<>(PartnerChargeType.class));

    billingTermDTO.getPartnerBillingCommercials().values().forEach(
        v -> Arrays.stream(PartnerChargeType.values()).forEach(
            charge -> v.put(charge, new ArrayList<>())));

    // Each commercial is added to the list for its own service and charge type, keeping the term's
    // list order within each list.
    partnerBillingTerm.getPartnerBillingCommercials().forEach(billingCommercial ->
        billingTermDTO
            .getPartnerBillingCommercials()
            .get(billingCommercial.getPartnerServiceType())
            .get(billingCommercial.getChargeType())
            .add(convert(billingCommercial)));

    return billingTermDTO;
  }

  /**
   * Field-by-field copy of a commercial. Null exceptional-code and slab lists become empty lists
   * through getListOrEmptyList, and only the code strings of the exceptional codes are kept.
   */
  private PartnerBillingCommercialDTO convert(PartnerBillingCommercial billingCommercial) {
    PartnerBillingCommercialDTO partnerBillingCommercialDTO = new PartnerBillingCommercialDTO();
    partnerBillingCommercialDTO.setChargeType(billingCommercial.getChargeType());
    partnerBillingCommercialDTO.setChargeSubType(billingCommercial.getChargeSubType());
    partnerBillingCommercialDTO.setDuration(billingCommercial.getDuration());
    partnerBillingCommercialDTO.setCalculationType(billingCommercial.getCalculationType());
    partnerBillingCommercialDTO.setPartnerServiceType(billingCommercial.getPartnerServiceType());
    partnerBillingCommercialDTO.setWeightType(billingCommercial.getWeightType());
    partnerBillingCommercialDTO.setChargeBasis(billingCommercial.getChargeBasis());
    partnerBillingCommercialDTO.setSlabType(billingCommercial.getSlabType());
    partnerBillingCommercialDTO.setSlabBillingType(billingCommercial.getSlabBillingType());
    partnerBillingCommercialDTO.setServiceRequestType(billingCommercial.getServiceRequestType());
    partnerBillingCommercialDTO.setFreightComponents(billingCommercial.getFreightComponents());
    partnerBillingCommercialDTO.setExceptionalGroupType(billingCommercial.getExceptionalGroupType());
    partnerBillingCommercialDTO.setOdaType(billingCommercial.getOdaType());
    partnerBillingCommercialDTO.setFloorCutoff(billingCommercial.getFloorCutoff());
    partnerBillingCommercialDTO.setFixedCharge(billingCommercial.getFixedCharge());
    partnerBillingCommercialDTO.setMinimumChargePerSheet(billingCommercial.getMinimumChargePerSheet());
    partnerBillingCommercialDTO.setMaximumChargePerSheet(billingCommercial.getMaximumChargePerSheet());
    partnerBillingCommercialDTO.setExceptionalCodes(CommonUtils.getListOrEmptyList(billingCommercial.getPartnerBillingCommercialExceptionalCodes())
        .stream()
        .map(PartnerBillingCommercialExceptionalCode::getCode)
        .collect(Collectors.toList()));
    partnerBillingCommercialDTO.setSlabs(CommonUtils.getListOrEmptyList(billingCommercial.getPartnerCommercialSlabs()).stream()
        .map(this::convert)
        .collect(Collectors.toList()));
    partnerBillingCommercialDTO.setMaxRunDuration(billingCommercial.getMaxRunDuration());
    partnerBillingCommercialDTO.setMaxRunCountPerMaxRunDuration(billingCommercial.getMaxRunCountPerMaxRunDuration());
    partnerBillingCommercialDTO.setIsPerFloor(billingCommercial.getIsPerFloor());
    return partnerBillingCommercialDTO;
  }

  /**
   * Copies from, to and value, and keeps a reference to the slab entity itself in the DTO.
   */
  private PartnerBillingCommercialSlabDTO convert(PartnerCommercialSlab slab) {
    PartnerBillingCommercialSlabDTO slabDTO = new PartnerBillingCommercialSlabDTO();
    slabDTO.setSlabEntity(slab);
    slabDTO.setFrom(slab.getFrom());
    slabDTO.setTo(slab.getTo());
    slabDTO.setValue(slab.getValue());
    return slabDTO;
  }

  /**
   * Returns the active term for the contract code; the activation check relies on a null result
   * meaning none is active.
   */
  @Override
  public PartnerBillingTerm getPartnerContract(String contractCode) {
    return partnerBillingTermRepository
        .findByContractCodeAndIsActiveIsTrue(contractCode);
  }

  /**
   * Records the allowed guarantee period, then marks dirty the aggregation task for durationId on
   * every active term of the vendor, OU and expense type that overlaps that period. A term
   * qualifies when its effective date is no later than the time DurationUtils gives for durationId
   * + 1, and both its expiry and its guarantee expiry are no earlier than the time given for
   * durationId. For example, a term that took effect before the period and expired inside it still
   * qualifies. Both steps run in one transaction.
   */
  @Override
  @Transactional
  public void setMinimumGuaranteeAllowed(Duration duration,
                                         Integer durationId,
                                         String vendorCode,
                                         String ouCode,
                                         ExpenseType expenseType) {
    minimumGuaranteeDurationAllowedService.setAllowed(duration, durationId, vendorCode, ouCode, expenseType);

    partnerBillingTermRepository
        .findByVendorCodeAndOuCodeAndExpenseTypeAndIsActiveIsTrue(vendorCode, ouCode, expenseType).stream()
        .filter(partnerBillingTerm ->
            partnerBillingTerm.getEffectiveDate() <=
                DurationUtils.getDateTimeFromDurationId(duration, durationId + 1).getMillis()
                && partnerBillingTerm.getExpiryDate() >=
                DurationUtils.getDateTimeFromDurationId(duration, durationId).getMillis()
                && partnerBillingTerm.getMinimumGuaranteeExpiryDate() >=
                DurationUtils.getDateTimeFromDurationId(duration, durationId).getMillis())
        .forEach(
            partnerBillingTerm -> chargeAggregationTaskService
                .getOrCreate(partnerBillingTerm, durationId)
                .setIsDirty(Boolean.TRUE));

  }

  /**
   * Copies the new expiry date onto the active term for the contract code; a code with no active
   * term is ignored. The method itself makes no save call.
   */
  @Override
  public void handleExpirationEvent(VendorContractDTO vendorContractDTO) {
    Optional.ofNullable(partnerBillingTermRepository
        .findByContractCodeAndIsActiveIsTrue(vendorContractDTO.getCode()))
        .ifPresent(partnerBillingTerm -> partnerBillingTerm.setExpiryDate(vendorContractDTO.getExpiryDate()));
  }

  /**
   * Marks the active term for the contract code inactive; a code with no active term is ignored.
   * As with expiry, the method itself makes no save call.
   */
  @Override
  public void handleDiscardEvent(VendorContractDTO vendorContractDTO) {
    Optional.ofNullable(partnerBillingTermRepository
        .findByContractCodeAndIsActiveIsTrue(vendorContractDTO.getCode()))
        .ifPresent(partnerBillingTerm -> partnerBillingTerm.setActive(Boolean.FALSE));
  }

  /**
   * Creates one slab linked back to its commercial, storing the from, to and value bounds and the
   * dependent columns exactly as given.
   */
  private PartnerCommercialSlab convert(PartnerBillingCommercial commercial,
                                        BigDecimal from,
                                        BigDecimal to,
                                        BigDecimal value,
                                        List<String> dependentColumns) {
    PartnerCommercialSlab slab = new PartnerCommercialSlab();

    slab.setDependentColumns(dependentColumns);
    slab.setFrom(from);
    slab.setTo(to);
    slab.setValue(value);
    slab.setPartnerBillingCommercial(commercial);

    return slab;
  }
}
