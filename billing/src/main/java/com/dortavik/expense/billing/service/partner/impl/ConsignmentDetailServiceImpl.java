/*
 * Keeps per-consignment freight and charge figures in step with booking events and manual
 * corrections, and turns those changes into recalculated partner expense books. A consignment
 * update marks dirty the monthly contract aggregations that cover its run sheets. syncAndClean
 * later re-syncs a dirty aggregation, reruns the registered charge handlers on every non-orphan
 * book in its window, writes change logs and refreshes run sheet ODA totals. Contract fan-out
 * events move a month's books onto a new contract through the same handler path. Property maps
 * built once at startup let callers sum freight components by bean property name.
 */
package com.dortavik.expense.billing.service.partner.impl;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.client.ZoomBillingClient;
import com.dortavik.expense.billing.dto.ConsignmentAggregationDTO;
import com.dortavik.expense.billing.dto.ConsignmentDetailsDTO;
import com.dortavik.expense.billing.dto.partner.ConsignmentCustomFieldUpdateDTO;
import com.dortavik.expense.billing.dto.partner.ConsignmentMissingFieldUpdateDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedCustomField;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingCommercial;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerCommercialSlab;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.BusinessPartnerBook;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.entity.mysql.rp.RetailPartnerBook;
import com.dortavik.expense.billing.enums.ConsignmentVariable;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.LockNamespace;
import com.dortavik.expense.billing.enums.bp.BasicFreightAdjustmentType;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.pojo.partner.ContractFanOutEvent;
import com.dortavik.expense.billing.repository.mysql.partner.ConsignmentDetailsRepository;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.service.partner.ChargeAggregationTaskService;
import com.dortavik.expense.billing.service.partner.ChargeHandlerRegistry;
import com.dortavik.expense.billing.service.partner.ConsignmentAggregationDetailsService;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailHelperService;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
import com.dortavik.expense.billing.service.partner.PartnerBillingTermService;
import com.dortavik.expense.billing.service.partner.RunSheetService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.zoom.billing.dto.BasicFreightDTO;
import com.dortavik.zoom.billing.dto.ConsignmentBookDTO;
import com.dortavik.zoom.billing.dto.OtherAdjustmentChargeDTO;

import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class ConsignmentDetailServiceImpl implements ConsignmentDetailService {

  private static final Logger log = LoggerFactory.getLogger(ConsignmentDetailServiceImpl.class);
  @Autowired private ConsignmentAggregationDetailsService consignmentAggregationDetailsService;
  @Autowired private ConsignmentDetailsRepository consignmentDetailsRepository;
  @Autowired private ConsignmentDetailHelperService consignmentDetailHelperService;
  @Autowired private PartnerBookService partnerBookService;
  @Autowired private PartnerBillingTermService partnerBillingTermService;
  @Autowired private RunSheetService runSheetService;
  @Autowired private ChangeLogService changeLogService;
  @Autowired private ChargeAggregationTaskService chargeAggregationTaskService;
  @Autowired private ChargeHandlerRegistry chargeHandlerRegistry;
  @Autowired private BillingAddressDetailService billingAddressDetailService;
  @Autowired private ZoomBillingClient zoomBillingClient;
  /**
   * Maps each bean property name of ConsignmentAggregatedDetails to its descriptor. init fills it
   * once. getSlabKey and getFreightSum look names up here, so a slab's dependent column or a
   * freight component must match a property name exactly, or the lookup yields null.
   */
  private Map<String, java.beans.PropertyDescriptor> aggregatedMethodMap = new HashMap<>();
  /**
   * Maps each bean property name of ConsignmentDetails to its getter. aggregateFreightCharges uses
   * it to read freight components by name.
   */
  private Map<String, Method> consignmentReadMethodMap = new HashMap<>();

  @PostConstruct
  public void init() {
    try {
      aggregatedMethodMap =
          Arrays.stream(Introspector.getBeanInfo(ConsignmentAggregatedDetails.class)
              .getPropertyDescriptors())
              .collect(Collectors.toMap(FeatureDescriptor::getName, Function.identity()));
      consignmentReadMethodMap =
          Arrays.stream(Introspector.getBeanInfo(ConsignmentDetails.class)
              .getPropertyDescriptors())
              .collect(Collectors.toMap(FeatureDescriptor::getName,
                  PropertyDescriptor::getReadMethod));
    } catch (IntrospectionException e) {
      // On an introspection failure the error is only logged and the maps keep their empty initial
      // values, so every later name lookup returns null.
      log.error("encountered some error while initializing bean ConsignmentDetailServiceImpl : ", e);
    }
  }


  /**
   * Bulk lookup by consignment number. The result holds only the rows that exist, so unknown
   * numbers are dropped without an error.
   */
  @Transactional
  @Override
  public List<ConsignmentDetails> getConsignments(Collection<String> cnote) {
    return consignmentDetailsRepository.findByCnoteIn(cnote);
  }

  private List<ConsignmentDetails> getConsignmentList(ServiceRequestType serviceType,
                                                      Duration duration,
                                                      int durationId,
                                                      String vendorContractCode) {
    // Derives the expense type from the contract code before delegating. A code whose type segment
    // can't be matched throws here, so no query runs.
    ExpenseType expenseType = identifyExpenseTypeByContractCode(vendorContractCode);
    return getConsignmentList(serviceType, duration, durationId, vendorContractCode, expenseType);
  }

  /**
   * Selects the consignments billed under one contract for one duration period. The period bounds
   * come from the contract and the duration id. Consignments are matched by run sheet timestamp in
   * that window, by the contract's vendor code, by the partner service types mapped from the
   * request type, and by expense type.
   */
  private List<ConsignmentDetails> getConsignmentList(ServiceRequestType serviceType,
                                                      Duration duration,
                                                      int durationId,
                                                      String vendorContractCode,
                                                      ExpenseType expenseType) {
    PartnerBillingTerm billingTerm =
        partnerBillingTermService.getPartnerContract(vendorContractCode);
    // An unknown or inactive contract yields an empty list rather than an error, so downstream
    // aggregation syncs over nothing.
    if (billingTerm == null) {
      return new ArrayList<>();
    }

    // Left is the window start and right is the window end, both epoch millis as passed to the
    // repository's timestamp range.
    Pair<Long, Long> fromTo =
        CommonUtils.getContractFromToForDuration(billingTerm, duration, durationId);
    return consignmentDetailsRepository
        .findByRunSheetTimestampAndVendorCodeAndPartnerServiceTypeInAndExpenseType(
            fromTo.getLeft(),
            fromTo.getRight(),
            billingTerm.getVendorCode(),
            CommonUtils.getPartnerServiceTypeFromServiceRequestType(serviceType),
            expenseType
        );
  }

  /**
   * Recomputes one aggregation from the consignments currently in its window. The consignments are
   * loaded here, and the aggregation service does the totals and returns the resulting aggregation
   * entity.
   */
  @Override
  @Transactional
  public ConsignmentAggregatedDetails syncAggregation(Duration duration,
                                                      int durationId,
                                                      ServiceRequestType serviceRequestType,
                                                      String vendorContractCode) {
    log.info("Syncing Consignment Aggregation for duration: {}, durationId: {}, "
        + "serviceReqType: {}, vendorContract: {}", duration, durationId, serviceRequestType,
        vendorContractCode);
    List<ConsignmentDetails> consignmentDetailsList =
        getConsignmentList(serviceRequestType, duration, durationId, vendorContractCode);
    return consignmentAggregationDetailsService.syncAggregation(duration,
        durationId,
        serviceRequestType,
        vendorContractCode,
        consignmentDetailsList
    );

  }

  /**
   * Applies a custom charge setting to every contract of the vendor that is effective as of the
   * DTO date. Each contract's aggregation for the given duration, period and service type is
   * synced first, so a row exists, and is then updated.
   */
  @Override
  @Transactional
  public void handleConsignmentCustomFieldUpdateDTO(ConsignmentCustomFieldUpdateDTO updateDTO) {

    List<PartnerBillingTerm> allPartnerBillingTerms =
        partnerBillingTermService.getAllPartnerContractsEffectiveAsOf(updateDTO.getVendorCode(),
            updateDTO.getDate().getMillis());

    allPartnerBillingTerms.forEach(terms -> {
      // This is a call within the same object. Under Spring's proxy-based transactions it runs
      // inside the caller's transaction rather than through the annotated entry point.
      ConsignmentAggregatedDetails aggregatedDetails =
          syncAggregation(updateDTO.getDuration(),
              updateDTO.getDurationId(),
              updateDTO.getServiceType(),
              terms.getContractCode()
          );
      handleConsignmentCustomFieldUpdate(aggregatedDetails, updateDTO);
    });
  }

  /**
   * Upserts the aggregation's custom field for the DTO's charge type and flags the aggregation for
   * the next clean pass.
   */
  private void handleConsignmentCustomFieldUpdate(
      ConsignmentAggregatedDetails aggregatedDetails,
      ConsignmentCustomFieldUpdateDTO updateDTO) {
    // An existing entry is matched by charge type equality. If none matches, a new entry is
    // appended to the aggregation's own list and back-linked, so it is persisted with its parent.
    final ConsignmentAggregatedCustomField custom = CommonUtils.getListOrEmptyList(
        aggregatedDetails.getCustomFields()).stream().filter(
        customField -> customField.getChargeType().equals(updateDTO.getChargeType())).findAny()
        .orElseGet(
            () -> {
              ConsignmentAggregatedCustomField customField =
                  new ConsignmentAggregatedCustomField();
              aggregatedDetails.getCustomFields().add(customField);
              customField.setConsignmentAggregatedDetails(aggregatedDetails);
              return customField;
            });
    // All three settings are overwritten from the DTO, including with null when the DTO carries
    // null.
    custom.setChargeMultiplierPercentage(updateDTO.getChargeMultiplierInPercentage());
    custom.setChargeType(updateDTO.getChargeType());
    custom.setCustomChargeBasis(updateDTO.getCustomChargeBasis());
    // Only the dirty flag is set here. Book charges are recomputed later, when syncAndClean
    // processes this aggregation.
    aggregatedDetails.setIsDirty(true);
  }

  /**
   * Applies manual corrections (floors and a partner basic freight adjustment) to an existing
   * consignment and marks its aggregations dirty. An unknown cnote throws before anything is
   * changed.
   */
  @Override
  @Transactional
  public void handleConsignmentInternalDataUpdate(ConsignmentMissingFieldUpdateDTO updateDTO) {
    ConsignmentDetails consignmentDetails =
        consignmentDetailsRepository.findByCnote(updateDTO.getCnote());
    if (consignmentDetails == null) {
      throw new ExpenseBillingException("Invalid cnote " + updateDTO.getCnote());
    }
    // Collects which variables changed. Nothing here reads the set after updateConsignment fills
    // it.
    Set<ConsignmentVariable> updatedVariables = new HashSet<>();
    updateConsignment(updateDTO, consignmentDetails, updatedVariables);
    // Dirty-marking runs even when no field changed, so a no-op correction still triggers a later
    // re-sync.
    markAggregationsDirtyWithCnote(updateDTO.getCnote());
  }

  /**
   * Overload for manual corrections. Each field is written only when the DTO supplies a value that
   * differs from the stored one.
   */
  private void updateConsignment(ConsignmentMissingFieldUpdateDTO updateDTO,
                                 ConsignmentDetails consignmentDetails,
                                 Set<ConsignmentVariable> updatedVariables) {

    // A null floor in the DTO means no change, never a clear.
    if (updateDTO.getPickupFloor() != null && !updateDTO.getPickupFloor().equals(consignmentDetails.getPickupFloor())) {
      updatedVariables.add(ConsignmentVariable.PICKUP_FLOOR);
      consignmentDetails.setPickupFloor(updateDTO.getPickupFloor());
    }

    if (updateDTO.getDeliveryFloor() != null &&
        !updateDTO.getDeliveryFloor().equals(consignmentDetails.getDeliveryFloor())) {
      updatedVariables.add(ConsignmentVariable.DELIVERY_FLOOR);
      consignmentDetails.setDeliveryFloor(updateDTO.getDeliveryFloor());
    }

    // The adjustment applies only when amount, adjustment type and expense type are all present
    // and the expense type is BP. Any other combination leaves the partner freight untouched.
    if (updateDTO.getBasicFreightChangeAmount() != null
        && updateDTO.getBasicFreightAdjustmentType() != null
        && updateDTO.getBasicFreightChangeExpenseType() != null
        && ExpenseType.BP.equals(updateDTO.getBasicFreightChangeExpenseType())
    ) {
      // The delta is measured against the consignment's own basic freight. That freight is
      // therefore a precondition here, and so is total freight, since both are dereferenced below.
      BigDecimal basicFreightDelta = calculatePartnerBasicFreightDelta(updateDTO.getBasicFreightAdjustmentType(),
          updateDTO.getBasicFreightChangeAmount(),
          consignmentDetails.getBasicFreight());
      updatedVariables.add(ConsignmentVariable.BP_BASIC_FREIGHT);
      updatedVariables.add(ConsignmentVariable.BP_TOTAL_FREIGHT);
      // The delta is stored so that later booking events can re-apply it when base freight
      // changes. The partner figures are always the base figures plus this delta.
      consignmentDetails.setBpBasicFreightDelta(basicFreightDelta);
      // Example: basic 200, total 260, delta 50 gives partner basic 250 and partner total 310.
      consignmentDetails.setBpBasicFreight(consignmentDetails.getBasicFreight().add(basicFreightDelta));
      consignmentDetails.setBpTotalFreight(consignmentDetails.getTotalFreight().add(basicFreightDelta));
    }
  }

  /**
   * Converts an adjustment request into an additive delta on basic freight, so every adjustment
   * type is stored in the same form.
   */
  private BigDecimal calculatePartnerBasicFreightDelta(BasicFreightAdjustmentType basicFreightAdjustmentType,
                                                       BigDecimal adjustmentAmount,
                                                       BigDecimal originalBasicFreight) {
    BigDecimal delta;
    switch (basicFreightAdjustmentType) {
      // Flat: the amount is the delta itself, so 30 adds 30.
      case FLAT_ADJUSTMENT:
        delta = adjustmentAmount;
          break;
      case PERCENT_ADJUSTMENT:
        // Percent: original times amount over 100, rounded half-up at the product's scale. For
        // 150.50 at 7 percent, 1053.50 / 100 = 10.535, which becomes 10.54.
        delta = originalBasicFreight.multiply(adjustmentAmount)
                .divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP);
          break;
      case ABSOLUTE:
        // Absolute: the amount is the target freight, so the delta is target minus original.
        // Target 250 on 200 gives 50, and a target below the original gives a negative delta.
        delta = adjustmentAmount.subtract(originalBasicFreight);
        break;
      // Any enum constant not handled above fails the whole update with an exception naming the
      // type.
      default:
        throw new ExpenseBillingException(String.format("BasicFreightAdjustmentType: %s is not supported. Contact support.",
            basicFreightAdjustmentType.name()));
    }
    return delta;
  }

  /**
   * Upserts a consignment from a booking event. The method is annotated to take a
   * CONSIGNMENT_DETAIL lock keyed on the event's cnote with a 60-second timeout, scoping
   * concurrent events to one consignment at a time.
   */
  @Override
  @Transactional
  @Locks(
      @Lock(ns = LockNamespace.CONSIGNMENT_DETAIL, timeoutInSeconds = 60L, key = "#{#args[0].cnote}")
  )
  public void handleConsignmentUpdateEvent(ConsignmentBookDTO consignmentBookDTO) {
    Set<ConsignmentVariable> updatedVariables = new HashSet<>();
    ConsignmentDetails consignmentDetails =
        consignmentDetailsRepository.findByCnote(consignmentBookDTO.getCnote());
    log.info("Found consignment {}", consignmentDetails);
    // First sighting of a cnote: a fresh entity from the helper service is filled from the event
    // instead of failing.
    if (consignmentDetails == null) {
      consignmentDetails = consignmentDetailHelperService.getNew(consignmentBookDTO.getCnote());
    }
    updateConsignment(consignmentBookDTO, consignmentDetails, updatedVariables);
    // Marks aggregations dirty even when no tracked field changed.
    markAggregationsDirtyWithCnote(consignmentBookDTO.getCnote());
  }

  /**
   * Overload for booking events. For each charge in the event, the stored value is replaced when
   * it differs, the variable is recorded and the signed change is added to a difference DTO that
   * is only logged. The stored partner freight delta is re-applied whenever basic or total freight
   * moves.
   */
  private void updateConsignment(ConsignmentBookDTO consignmentBookDTO,
                                 ConsignmentDetails consignmentDetails,
                                 Set<ConsignmentVariable> updatedVariables) {

    // Holds new minus old per changed field, for the log line at the end only.
    ConsignmentAggregationDTO differenceDTO = new ConsignmentAggregationDTO();

    /*
      Partner basic freight delta, re-applied to the partner basic and total freight below
     */
    BigDecimal bpBasicFreightDDelta = consignmentDetails.getBpBasicFreightDelta();
    // A consignment that never had a manual partner adjustment behaves as a zero delta, so the
    // partner freight equals the base freight.
    if (bpBasicFreightDDelta == null) {
      bpBasicFreightDDelta = BigDecimal.ZERO;
    }

    // Identity fields follow the same rule: null in the event means no change, and the value is
    // overwritten only when it differs.
    if (consignmentBookDTO.getClientCode() != null
        && !consignmentBookDTO.getClientCode().equals(consignmentDetails.getClientCode())) {
      updatedVariables.add(ConsignmentVariable.CLIENT);
      consignmentDetails.setClientCode(consignmentBookDTO.getClientCode());
    }

    if (consignmentBookDTO.getFromPincode() != null
        && !consignmentBookDTO.getFromPincode().equals(consignmentDetails.getFromPinCode())) {
      updatedVariables.add(ConsignmentVariable.FROM_PIN_CODE);
      consignmentDetails.setFromPinCode(consignmentBookDTO.getFromPincode());
    }

    if (consignmentBookDTO.getToPincode() != null
        && !consignmentBookDTO.getToPincode().equals(consignmentDetails.getToPinCode())) {
      updatedVariables.add(ConsignmentVariable.TO_PIN_CODE);
      consignmentDetails.setToPinCode(consignmentBookDTO.getToPincode());
    }

    // A charge is updated only when its sub-DTO is present. commons-lang ObjectUtils.compare
    // orders null below any value and treats two nulls as equal, so a present sub-DTO with a null
    // total over a stored value counts as a change and clears the stored field to null.
    if (consignmentBookDTO.getBasicFreightDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getBasicFreightDTO().getActualWeight(),
        consignmentDetails.getActualWeight()) != 0) {
      updatedVariables.add(ConsignmentVariable.ACTUAL_WEIGHT);
      differenceDTO.setActualWeight(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getBasicFreightDTO().getActualWeight(),
              consignmentDetails.getActualWeight()));
      consignmentDetails.setActualWeight(consignmentBookDTO.getBasicFreightDTO().getActualWeight());
    }

    // Charged weight is taken from the event's calculated charged weight, not from any other
    // weight in the basic freight DTO.
    if (consignmentBookDTO.getBasicFreightDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getBasicFreightDTO().getCalculatedChargedWeight(),
        consignmentDetails.getChargedWeight()) != 0) {
      updatedVariables.add(ConsignmentVariable.CHARGED_WEIGHT);
      differenceDTO.setChargedWeight(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getBasicFreightDTO().getCalculatedChargedWeight(),
          consignmentDetails.getChargedWeight()));
      consignmentDetails.setChargedWeight(consignmentBookDTO.getBasicFreightDTO()
          .getCalculatedChargedWeight());
    }

    if (consignmentBookDTO.getTotalCharges() != null
        && ObjectUtils.compare(consignmentBookDTO.getTotalCharges(),
        consignmentDetails.getTotalFreight()) != 0) {
      updatedVariables.add(ConsignmentVariable.TOTAL_FREIGHT);
      differenceDTO.setTotalFreight(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getTotalCharges(),
              consignmentDetails.getTotalFreight()));
      consignmentDetails.setTotalFreight(consignmentBookDTO.getTotalCharges());
      // Partner total is recomputed from the new total plus the stored delta. Example: delta 50
      // and new total 400 give 450.
      consignmentDetails.setBpTotalFreight(bpBasicFreightDDelta.add(consignmentDetails.getTotalFreight()));

    }

    if (consignmentBookDTO.getBasicFreightDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getBasicFreightDTO().getTotal(),
        consignmentDetails.getBasicFreight()) != 0) {
      updatedVariables.add(ConsignmentVariable.BASIC_FREIGHT);
      differenceDTO.setBasicFreight(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getBasicFreightDTO().getTotal(),
              consignmentDetails.getBasicFreight()));
      consignmentDetails.setBasicFreight(consignmentBookDTO.getBasicFreightDTO().getTotal());
      // Partner basic is recomputed the same way. With delta 50, a new basic of 300 gives 350.
      // Without a stored delta it simply mirrors the base figure.
      consignmentDetails.setBpBasicFreight(bpBasicFreightDDelta.add(consignmentDetails.getBasicFreight()));
    }

    if (consignmentBookDTO.getFovDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getFovDTO().getTotal(),
        consignmentDetails.getLiability()) != 0) {
      updatedVariables.add(ConsignmentVariable.LIABILITY);
      differenceDTO.setLiability(CommonUtils.subtractNullSafe(consignmentBookDTO.getFovDTO()
              .getTotal(),
          consignmentDetails.getLiability()));
      consignmentDetails.setLiability(consignmentBookDTO.getFovDTO().getTotal());
    }

    if (consignmentBookDTO.getFuelSurchargeDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getFuelSurchargeDTO().getTotal(),
        consignmentDetails.getFuelSurcharge()) != 0) {
      updatedVariables.add(ConsignmentVariable.FUEL_SURCHARGE);
      differenceDTO.setFuelSurcharge(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getFuelSurchargeDTO().getTotal(),
          consignmentDetails.getFuelSurcharge()));
      consignmentDetails.setFuelSurcharge(consignmentBookDTO.getFuelSurchargeDTO().getTotal());
    }

    if (consignmentBookDTO.getProcessingChargesDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getProcessingChargesDTO().getTotal(),
        consignmentDetails.getProcessingCharges()) != 0) {
      updatedVariables.add(ConsignmentVariable.PROCESSING_CHARGES);
      differenceDTO.setProcessingCharges(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getProcessingChargesDTO().getTotal(),
          consignmentDetails.getProcessingCharges()));
      consignmentDetails.setProcessingCharges(consignmentBookDTO.getProcessingChargesDTO()
          .getTotal());
    }

    if (consignmentBookDTO.getGreenTaxDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getGreenTaxDTO().getTotal(),
        consignmentDetails.getGreenTax()) != 0) {
      updatedVariables.add(ConsignmentVariable.GREEN_TAX);
      differenceDTO.setGreenTax(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getGreenTaxDTO().getTotal(),
              consignmentDetails.getGreenTax()));
      consignmentDetails.setGreenTax(consignmentBookDTO.getGreenTaxDTO().getTotal());
    }

    if (consignmentBookDTO.getOdaDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getOdaDTO().getTotal(),
        consignmentDetails.getOda()) != 0) {
      updatedVariables.add(ConsignmentVariable.ODA);
      differenceDTO.setOda(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getOdaDTO().getTotal(),
              consignmentDetails.getOda()));
      consignmentDetails.setOda(consignmentBookDTO.getOdaDTO().getTotal());
    }

    if (consignmentBookDTO.getHandlingChargesDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getHandlingChargesDTO().getTotal(),
        consignmentDetails.getHandlingCharges()) != 0) {
      updatedVariables.add(ConsignmentVariable.HANDLING_CHARGES);
      differenceDTO.setHandlingCharges(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getHandlingChargesDTO().getTotal(),
              consignmentDetails.getHandlingCharges()));
      consignmentDetails.setHandlingCharges(consignmentBookDTO.getHandlingChargesDTO().getTotal());
    }

    if (consignmentBookDTO.getAppointmentDeliveryDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getAppointmentDeliveryDTO().getTotal(),
        consignmentDetails.getAppointmentDelivery()) != 0) {
      updatedVariables.add(ConsignmentVariable.APPOINTMENT_DELIVERY);
      differenceDTO.setAppointmentDelivery(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getAppointmentDeliveryDTO().getTotal(),
          consignmentDetails.getAppointmentDelivery()));
      consignmentDetails.setAppointmentDelivery(consignmentBookDTO.getAppointmentDeliveryDTO()
          .getTotal());
    }

    if (consignmentBookDTO.getMallDeliveryDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getMallDeliveryDTO().getTotal(),
        consignmentDetails.getMallDelivery()) != 0) {
      updatedVariables.add(ConsignmentVariable.MALL_DELIVERY);
      differenceDTO.setMallDelivery(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getMallDeliveryDTO().getTotal(),
              consignmentDetails.getMallDelivery()));
      consignmentDetails.setMallDelivery(consignmentBookDTO.getMallDeliveryDTO().getTotal());
    }

    if (consignmentBookDTO.getFodDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getFodDTO().getTotal(),
        consignmentDetails.getFod()) != 0) {
      updatedVariables.add(ConsignmentVariable.FOD);
      differenceDTO.setFod(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getFodDTO().getTotal(),
              consignmentDetails.getFod())
      );
      consignmentDetails.setFod(consignmentBookDTO.getFodDTO().getTotal());
    }

    if (consignmentBookDTO.getCodDodDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getCodDodDTO().getTotal(),
        consignmentDetails.getCodDod()) != 0) {
      updatedVariables.add(ConsignmentVariable.COD_DOD);
      differenceDTO.setCodDod(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getCodDodDTO().getTotal(),
              consignmentDetails.getCodDod())
      );
      consignmentDetails.setCodDod(consignmentBookDTO.getCodDodDTO().getTotal());
    }

    if (consignmentBookDTO.getHardCopyPodDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getHardCopyPodDTO().getTotal(),
        consignmentDetails.getHardCopyPod()) != 0) {
      updatedVariables.add(ConsignmentVariable.HARD_COPY_POD);
      differenceDTO.setHardCopyPod(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getHardCopyPodDTO().getTotal(),
              consignmentDetails.getHardCopyPod())
      );
      consignmentDetails.setHardCopyPod(consignmentBookDTO.getHardCopyPodDTO().getTotal());
    }

    // Other adjustments are the sum of all adjustment lines in the event. An empty or missing list
    // leaves the stored value unchanged rather than resetting it to zero, while two lines of 20
    // and -5 store 15.
    if (CollectionUtils.isNotEmpty(consignmentBookDTO.getOtherAdjustmentChargeDTO())) {
      BigDecimal totalAdjustment =
          consignmentBookDTO.getOtherAdjustmentChargeDTO()
              .stream()
              .map(OtherAdjustmentChargeDTO::getCharge)
              .reduce(BigDecimal.ZERO, BigDecimal::add);
      if (ObjectUtils.compare(totalAdjustment,
          consignmentDetails.getOtherAdjustments()
          ) != 0) {
        updatedVariables.add(ConsignmentVariable.OTHER_ADJUSTMENTS);
        differenceDTO.setOtherAdjustments(
            CommonUtils.subtractNullSafe(totalAdjustment,
                consignmentDetails.getOtherAdjustments())
        );
        consignmentDetails.setOtherAdjustments(totalAdjustment);
      }
    }

    if (consignmentBookDTO.getDiscountDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getDiscountDTO().getTotal(),
        consignmentDetails.getDiscounts()) != 0) {
      updatedVariables.add(ConsignmentVariable.DISCOUNTS);
      differenceDTO.setDiscounts(
          CommonUtils.subtractNullSafe(consignmentBookDTO.getDiscountDTO().getTotal(),
              consignmentDetails.getDiscounts())
      );
      consignmentDetails.setDiscounts(consignmentBookDTO.getDiscountDTO().getTotal());
    }

    if (consignmentBookDTO.getMetroCongestionDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getMetroCongestionDTO().getTotal(),
        consignmentDetails.getMetroCongestion()) != 0) {
      updatedVariables.add(ConsignmentVariable.METRO_CONGESTION);
      differenceDTO.setMetroCongestion(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getMetroCongestionDTO().getTotal(),
          consignmentDetails.getMetroCongestion()));
      consignmentDetails.setMetroCongestion(consignmentBookDTO.getMetroCongestionDTO().getTotal());
    }

    if (consignmentBookDTO.getCanteenDeliveryDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getCanteenDeliveryDTO().getTotal(),
        consignmentDetails.getCanteenDelivery()) != 0) {
      updatedVariables.add(ConsignmentVariable.CANTEEN_DELIVERY);
      differenceDTO.setCanteenDelivery(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getCanteenDeliveryDTO().getTotal(),
          consignmentDetails.getCanteenDelivery()));
      consignmentDetails.setCanteenDelivery(consignmentBookDTO.getCanteenDeliveryDTO().getTotal());
    }

    if (consignmentBookDTO.getHazardousHandlingDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getHazardousHandlingDTO().getTotal(),
        consignmentDetails.getHazardousHandling()) != 0) {
      updatedVariables.add(ConsignmentVariable.HAZARDOUS_HANDLING);
      differenceDTO.setHazardousHandling(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getHazardousHandlingDTO().getTotal(),
          consignmentDetails.getHazardousHandling()));
      consignmentDetails.setHazardousHandling(consignmentBookDTO.getHazardousHandlingDTO().getTotal());
    }

    if (consignmentBookDTO.getLiquidHandlingDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getLiquidHandlingDTO().getTotal(),
        consignmentDetails.getLiquidHandling()) != 0) {
      updatedVariables.add(ConsignmentVariable.LIQUID_HANDLING);
      differenceDTO.setLiquidHandling(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getLiquidHandlingDTO().getTotal(),
          consignmentDetails.getLiquidHandling()));
      consignmentDetails.setLiquidHandling(consignmentBookDTO.getLiquidHandlingDTO().getTotal());
    }

    if (consignmentBookDTO.getSezDeliveryDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getSezDeliveryDTO().getTotal(),
        consignmentDetails.getSezDelivery()) != 0) {
      updatedVariables.add(ConsignmentVariable.SEZ_DELIVERY);
      differenceDTO.setSezDelivery(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getSezDeliveryDTO().getTotal(),
          consignmentDetails.getSezDelivery()));
      consignmentDetails.setSezDelivery(consignmentBookDTO.getSezDeliveryDTO().getTotal());
    }

    if (consignmentBookDTO.getGovernmentCompoundDeliveryDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getGovernmentCompoundDeliveryDTO().getTotal(),
        consignmentDetails.getGovernmentCompoundDelivery()) != 0) {
      updatedVariables.add(ConsignmentVariable.GOVERNMENT_COMPOUND_DELIVERY);
      differenceDTO.setGovernmentCompoundDelivery(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getGovernmentCompoundDeliveryDTO().getTotal(),
          consignmentDetails.getGovernmentCompoundDelivery()));
      consignmentDetails.setGovernmentCompoundDelivery(consignmentBookDTO
          .getGovernmentCompoundDeliveryDTO().getTotal());
    }

    if (consignmentBookDTO.getRailwayDeliveryDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getRailwayDeliveryDTO().getTotal(),
        consignmentDetails.getRailwayDelivery()) != 0) {
      updatedVariables.add(ConsignmentVariable.RAILWAY_DELIVERY);
      differenceDTO.setRailwayDelivery(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getRailwayDeliveryDTO().getTotal(),
          consignmentDetails.getRailwayDelivery()));
      consignmentDetails.setRailwayDelivery(consignmentBookDTO.getRailwayDeliveryDTO().getTotal());
    }

    if (consignmentBookDTO.getHigherFloorDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getHigherFloorDTO().getTotal(),
        consignmentDetails.getHigherFloorDelivery()) != 0) {
      updatedVariables.add(ConsignmentVariable.HIGHER_FLOOR_DELIVERY);
      differenceDTO.setHigherFloorDelivery(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getHigherFloorDTO().getTotal(),
          consignmentDetails.getHigherFloorDelivery()));
      // When the higher-floor charge changes, both floors are copied from the event as given,
      // including nulls, replacing any manual floor corrections.
      consignmentDetails.setPickupFloor(consignmentBookDTO.getHigherFloorDTO().getPickupFloor());
      consignmentDetails.setDeliveryFloor(consignmentBookDTO.getHigherFloorDTO().getDeliveryFloor());
      consignmentDetails.setHigherFloorDelivery(consignmentBookDTO.getHigherFloorDTO().getTotal());
    }

    if (consignmentBookDTO.getDeliveryReattemptDTO() != null
        && ObjectUtils.compare(consignmentBookDTO.getDeliveryReattemptDTO().getTotal(),
        consignmentDetails.getDeliveryReattempt()) != 0) {
      updatedVariables.add(ConsignmentVariable.DELIVERY_REATTEMPT);
      differenceDTO.setDeliveryReattempt(CommonUtils.subtractNullSafe(
          consignmentBookDTO.getDeliveryReattemptDTO().getTotal(),
          consignmentDetails.getDeliveryReattempt()));
      consignmentDetails.setDeliveryReattempt(consignmentBookDTO.getDeliveryReattemptDTO().getTotal());
    }

    // Untracked attributes below are copied only when present. A null in the event never clears
    // them, and they are not recorded as changed variables.
    Optional.ofNullable(consignmentBookDTO.getBookingTimestamp())
        .ifPresent(consignmentDetails::setBookingTimestamp);
    Optional.ofNullable(consignmentBookDTO.getDeliveryTimestamp())
        .ifPresent(consignmentDetails::setDeliveryTimestamp);
    Optional.ofNullable(consignmentBookDTO.getBasicFreightDTO())
        .map(BasicFreightDTO::getBoxes)
        .ifPresent(consignmentDetails::setNumberOfBoxes);
    Optional.ofNullable(consignmentBookDTO.getFromPcCode()).ifPresent(consignmentDetails::setFromPC);
    Optional.ofNullable(consignmentBookDTO.getToPcCode()).ifPresent(consignmentDetails::setToPC);
    Optional.ofNullable(consignmentBookDTO.getFromBranchCode())
        .ifPresent(consignmentDetails::setFromBranch);
    Optional.ofNullable(consignmentBookDTO.getToBranchCode()).ifPresent(consignmentDetails::setToBranch);



    // The only use of the collected differences is this log line.
    log.info("cn update resulted in these adjustments in cn data: {}", differenceDTO);
  }

  /**
   * Marks dirty every monthly aggregation that could include this consignment. The search goes
   * from each run sheet carrying the cnote, through the contract resolved for that run sheet's
   * vendor, expense type, timestamp and OU (the lookup's name says it falls back to a standard
   * contract), to each service request type on that contract's commercials.
   */
  private void markAggregationsDirtyWithCnote(String cnote) {
    log.info("Finding aggregations for cn: {} and marking them dirty.", cnote);
    List<RunSheet> allRunSheets = runSheetService.getByCnote(cnote);
    // Groups by run sheet, so the grouping relies on RunSheet equality and equal run sheets merge.
    // Each maps to the set of contracts resolved for it, which may contain null when no contract
    // resolves.
    Map<RunSheet, Set<PartnerBillingTerm>> runSheetToPartnerBillingTermMap =
        allRunSheets.stream().collect(
            Collectors.groupingBy(Function.identity(),
                Collectors.mapping(
                    rs -> partnerBillingTermService.getPartnerContractFallbackToStandard(rs.getVendorCode(),
                        rs.getExpenseType(), rs.getRunSheetTimestamp(), rs.getOuCode()),
                    Collectors.toSet()
                )
            )
        );

    runSheetToPartnerBillingTermMap.forEach((runSheet, partnerBillingTerms) -> {
      // Null contracts are skipped, so a run sheet with no resolvable contract marks nothing.
      partnerBillingTerms.stream().distinct().filter(Objects::nonNull).forEach(billingTerm -> {
        billingTerm.getPartnerBillingCommercials().stream().map(PartnerBillingCommercial::getServiceRequestType).distinct()
            .filter(Objects::nonNull).forEach(serviceRequestType -> {
          // The period is always the calendar month of the run sheet timestamp, whatever durations
          // the commercials use.
          int durationId = DurationUtils.getDurationLocalEpochId(
              Duration.MONTH,
              runSheet.getRunSheetTimestamp()
          );
          // Creates the aggregation if it doesn't exist yet, so the flag is never lost for lack of
          // a row. Only the flag is set; totals are left to a later sync.
          final ConsignmentAggregatedDetails aggregatedDetails =
              consignmentAggregationDetailsService
                  .getExistingOrNew(
                      serviceRequestType,
                      billingTerm.getContractCode(),
                      Duration.MONTH,
                      durationId
                  );
          log.info("Marking consignment_aggregation id: {} dirty, contract: {}, monthId: {}, "
                  + "serviceReqType: {}", aggregatedDetails.getId(),
              aggregatedDetails.getVendorContractCode(),
              aggregatedDetails.getDurationId(),
              aggregatedDetails.getServiceType()
          );
          aggregatedDetails.setIsDirty(Boolean.TRUE);
        });
      });
    });
  }

  /**
   * Loads the aggregation by id and delegates to the entity overload.
   */
  @Override
  @Transactional
  public void syncAndClean(Long aggregationId) {
    final ConsignmentAggregatedDetails aggregationDetails = consignmentAggregationDetailsService.getAggregationDetailsById(aggregationId);
    syncAndClean(aggregationDetails);
  }

  @Override
  @Transactional
  public void syncAndClean(ConsignmentAggregatedDetails aggregatedDetails) {
    // Only an explicit false counts as clean. BooleanUtils.isFalse returns false for null, so a
    // null flag is processed as dirty.
    if (BooleanUtils.isFalse(aggregatedDetails.getIsDirty())) {
      log.info("Aggregation id {} is already clean, ignoring.", aggregatedDetails.getId());
      return;
    }
    // Totals are re-synced first, so the slab checks and charge handlers in clean see current
    // figures.
    syncAggregation(aggregatedDetails.getDuration(), aggregatedDetails.getDurationId(),
        aggregatedDetails.getServiceType(), aggregatedDetails.getVendorContractCode()
    );
    clean(aggregatedDetails);
  }

  /**
   * Recomputes partner charges for every book in a dirty aggregation's window. The steps run in
   * order: resolve the expense type, load consignments and their books, log slab moves, reset the
   * slab list, run the charge handlers per book, save change logs, clear the dirty flag, save the
   * books and refresh run sheet ODA totals.
   */
  private void clean(ConsignmentAggregatedDetails aggregatedDetails) {
    log.info("Cleaning aggregationDetails for aggregation - duration: {}, durationId: {}, serviceType: {}, vendorCode: {}",
        aggregatedDetails.getDuration(), aggregatedDetails.getDurationId(),
        aggregatedDetails.getServiceType(),
        aggregatedDetails.getVendorContractCode());

    // The type comes from the contract code and must be one of the partner expense types, or the
    // clean aborts before touching anything.
    ExpenseType aggregationExpenseType = identifyExpenseTypeByContractCode(aggregatedDetails.getVendorContractCode());
    if (!Constants.PARTNER_EXPENSES.contains(aggregationExpenseType)) {
      throw new ExpenseBillingException(String.format("Identified ExpenseType (%s) is not "
              + "usable for aggregation id %s.", aggregationExpenseType,
          aggregatedDetails.getId()));
    }
    // BP books are saved as BusinessPartnerBook and every other partner type as RetailPartnerBook.
    // The cast below throws if a loaded book is of the other class.
    Class<? extends PartnerExpenseBook> toBeUsedClass = (aggregationExpenseType == ExpenseType.BP)
        ? BusinessPartnerBook.class
        : RetailPartnerBook.class;

    // The same window query as syncAggregation, but with the expense type already resolved.
    List<ConsignmentDetails> toBeUpdatedConsignments =
        getConsignmentList(
            aggregatedDetails.getServiceType(), aggregatedDetails.getDuration(),
            aggregatedDetails.getDurationId().intValue(), aggregatedDetails.getVendorContractCode(),
            aggregationExpenseType
        );

    Collection<String> cnotes = toBeUpdatedConsignments.stream().map(ConsignmentDetails::getCnote)
        .collect(Collectors.toSet());
    Map<String, List<PartnerExpenseBook>> consignmentToBookMap = new HashMap<>();
    // Keys are cnotes and values are their non-orphan books. A cnote with no such books is absent
    // from the map and gets no handler run.
    fillMapWithBooks(aggregationExpenseType, cnotes, consignmentToBookMap);

    // Every aggregation of the contract, indexed by service type, duration and period id. Handlers
    // receive it to look up the totals that drive slab choice.
    Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>> aggregationMap =
        consignmentAggregationDetailsService.getAggregationDTOs(aggregatedDetails.getVendorContractCode());

    List<ChangeLog> changeLogs = new ArrayList<>();
    // One change-log detail for each slab the aggregation was on whose key now falls outside that
    // slab. Each detail records the old range and the range of the slab the key now lands in, or
    // an empty string when no slab of that commercial covers the key.
    List<ChangeLogDetail> changeLogDetails = aggregatedDetails
        .getPartnerCommercialSlabs()
        .stream()
        .filter(slab -> checkSlabContained(slab, aggregatedDetails))
        .map(slab -> {
          PartnerCommercialSlab newSlab = getSlab(slab.getPartnerBillingCommercial()
              .getPartnerCommercialSlabs(), getSlabKey(slab, aggregatedDetails), false);
          ChangeLogDetail changeLogDetail = new ChangeLogDetail();
          changeLogDetail.setFieldName(slab.getPartnerBillingCommercial().getChargeType()
              + " Slab Updated");
          changeLogDetail.setFieldOldValue(slab.formatRange());
          changeLogDetail.setFieldNewValue(newSlab != null ? newSlab.formatRange() : "");
          return changeLogDetail;
        }).collect(Collectors.toList());

    // Clears the aggregation's slab list before the handlers run. Any slab link still wanted
    // afterwards has to be set again during handling.
    aggregatedDetails.setPartnerCommercialSlabs(new ArrayList<>());

    // Each book of each consignment in the window is recomputed by every handler registered for
    // its run sheet's expense type. The components from all handlers are pooled per book.
    toBeUpdatedConsignments.forEach(consignmentDetails -> consignmentToBookMap.getOrDefault(
        consignmentDetails.getCnote(), Collections.emptyList())
        .forEach(expenseBook -> {
          List<ChangeLogComponent> components = new ArrayList<>();
          chargeHandlerRegistry
              .getHandlers(expenseBook.getRunSheet().getExpenseType())
              .forEach(chargeHandler ->
                  components.addAll(
                      chargeHandler.doHandle(expenseBook.getPartnerBillingTerm(), expenseBook,
                          aggregationMap)
                  )
              );
          // Every change log in this pass shares the same slab-change detail list.
          populateChangeLogs(changeLogs, expenseBook, changeLogDetails, components);
        })
    );

    changeLogService.saveAll(changeLogs);

    // The flag is cleared in the same transaction as the recomputation, so a rollback also
    // restores the dirty state.
    aggregatedDetails.setIsDirty(false);

    // All books from the map are saved in one call under the aggregation's expense type.
    partnerBookService.prePersistAndSave(
        aggregationExpenseType,
        consignmentToBookMap
            .values()
            .stream()
            .flatMap(Collection::stream)
            .map(toBeUsedClass::cast)
            .collect(Collectors.toList())
    );

    // Runs after the handlers, so the ODA sums use the recomputed charges.
    updateRunSheetAmounts(consignmentToBookMap);

  }

  /**
   * Reads the expense type code from the second hyphen-separated segment of the contract code. For
   * "A-X-B" the code looked up is "X". A null code or an unmatched segment throws, and a code
   * without any hyphen fails at the index access.
   */
  private ExpenseType identifyExpenseTypeByContractCode(String vendorContractCode) {
    Optional<ExpenseType> expenseType;
    if (vendorContractCode == null) {
      expenseType = Optional.empty();
    } else {
      String expenseTypeCode = vendorContractCode.split("-")[1];
      expenseType = Arrays.stream(ExpenseType.values())
          .filter(e -> e.getCode().equals(expenseTypeCode)).findFirst();
    }
    return expenseType
        .orElseThrow(
            () -> new ExpenseBillingException("Unable to identify expenseType from contractCode"));
  }

  private void fillMapWithBooks(ExpenseType expenseType, Collection<String> cnotes,
                                Map<String, List<PartnerExpenseBook>> mapToBeFilled) {
    // Orphan books are excluded. Books are grouped by their consignment's cnote, appending so that
    // one cnote may hold several books.
    partnerBookService.getBookByCnote(expenseType, cnotes)
        .stream()
        .filter(e -> !e.getIsOrphan())
        .forEach(book -> mapToBeFilled
              .computeIfAbsent(book.getConsignmentDetails().getCnote(), k -> new ArrayList<>())
              .add(book)
        );
  }

  /**
   * Recomputes each touched run sheet's ODA amount as the sum of its books' BP_ODA charges and
   * flags the matching charge aggregation tasks dirty. Run sheets whose books carry no ODA charge
   * keep their previous amounts.
   */
  private void updateRunSheetAmounts(Map<String, List<PartnerExpenseBook>> consignmentToBookMap) {
    // Relies on RunSheet equality to merge books from different consignments that share a run
    // sheet.
    Map<RunSheet, List<PartnerExpenseBook>> runSheetToBookMap =
        consignmentToBookMap
            .values()
            .stream()
            .flatMap(Collection::stream)
            .collect(Collectors.groupingBy(PartnerExpenseBook::getRunSheet));
    MultiValueMap<RunSheet, ExpenseBookCharge> runSheetToODAChargeMap = new LinkedMultiValueMap<>();
    runSheetToBookMap.forEach((runSheet, expenseBooks) -> expenseBooks.forEach(
        partnerBook -> {
          // The charge lookup uses the book's concrete class to choose the expense type, then
          // keeps only charges typed BP_ODA by name.
          List<ExpenseBookCharge> odaBookCharges = partnerBookService
              .getChargeByBook(getExpenseTypeByBook(partnerBook), partnerBook)
              .stream()
              .filter(c -> PartnerChargeType.BP_ODA.name().equals(c.getChargeType()))
              .collect(Collectors.toList());
          // The task for this book's contract and run sheet is created if missing, so the later
          // charge aggregation knows to rerun.
          if (CollectionUtils.isNotEmpty(odaBookCharges)) {
            chargeAggregationTaskService.getOrCreate(partnerBook.getPartnerBillingTerm(), runSheet)
                .setIsDirty(Boolean.TRUE);
            runSheetToODAChargeMap.addAll(runSheet, odaBookCharges);
          }
        })
    );
    runSheetToODAChargeMap.forEach((runSheet, bookCharges) -> {
      runSheet.setRunSheetODAAmount(bookCharges.stream()
          .map(ExpenseBookCharge::getChargeAmount)
          .reduce(BigDecimal.ZERO, BigDecimal::add));
      // The ODA total is replaced, not added to, and the applied amount is reset to zero. Example:
      // charges 40 and 25 give 65, with 0 applied.
      runSheet.setRunSheetODAAppliedAmount(BigDecimal.ZERO);
    });
  }

  /**
   * Maps the book's runtime class to its expense type. Any other PartnerExpenseBook subtype
   * throws.
   */
  private ExpenseType getExpenseTypeByBook(PartnerExpenseBook book) {
    if (book instanceof BusinessPartnerBook) {
      return ExpenseType.BP;
    } else if (book instanceof RetailPartnerBook) {
      return ExpenseType.RP;
    }
    throw new ExpenseBillingException("Failed to identify partner book expense type");
  }

  /**
   * Finds a slab whose inclusive from..to range holds the key. With 0-100 and 101-500, a key of
   * 100 picks the first. With overlapping ranges, any match may be returned. failFast chooses
   * between throwing and returning null when no slab matches.
   */
  private PartnerCommercialSlab getSlab(List<PartnerCommercialSlab> slabs,
                                        BigDecimal slabKey,
                                        boolean failFast) {
    Optional<PartnerCommercialSlab> slabOptional =
        slabs.stream()
          .filter(slab -> slab.getFrom().compareTo(slabKey) <= 0
              && slab.getTo().compareTo(slabKey) >=0
          )
          .findAny();

    if (!failFast) {
      return slabOptional.orElse(null);
    }
    return slabOptional.orElseThrow(() -> new ExpenseBillingException("Invalid slab key: "
        + slabKey));
  }

  /**
   * A slab's key is the sum of the aggregation properties named in its dependent columns, each
   * passed through CommonUtils.getNonNull. Two columns holding 120 and 80 give 200, and no columns
   * give zero.
   */
  private BigDecimal getSlabKey(PartnerCommercialSlab slab,
                    ConsignmentAggregatedDetails aggregatedDetails) {
    return slab.getDependentColumns()
        .stream()
        .map(field -> {
          try {
            // The cast assumes every dependent column names a BigDecimal property. A getter
            // failure becomes a generic billing exception after logging the cause.
            return CommonUtils.getNonNull((BigDecimal) aggregatedMethodMap.get(field)
                .getReadMethod()
                .invoke(aggregatedDetails)
            );
          } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("Something Went Wrong!", e);
            throw new ExpenseBillingException("Something Went Wrong!");
          }
        })
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /**
   * Returns true when the aggregation's current key lies outside this slab's inclusive range,
   * which is the case clean logs as a slab move. With range 101-500, key 90 or 600 gives true and
   * key 300 gives false.
   */
  private boolean checkSlabContained(PartnerCommercialSlab slab,
                      ConsignmentAggregatedDetails aggregatedDetails) {
    BigDecimal keyValue = getSlabKey(slab, aggregatedDetails);
    return slab.getFrom().compareTo(keyValue) > 0
        || slab.getTo().compareTo(keyValue) < 0;
  }

  /**
   * Adds one change log for a book, but only when the handlers produced components. Books whose
   * charges didn't change leave no log.
   */
  private void populateChangeLogs(List<ChangeLog> changeLogs,
                                  PartnerExpenseBook expenseBook,
                                  List<ChangeLogDetail> changeLogDetails,
                                  List<ChangeLogComponent> components) {
    if (CollectionUtils.isNotEmpty(components)) {
      ChangeLog changeLog = new ChangeLog();
      changeLog.setExpenseType(expenseBook.getRunSheet().getExpenseType());
      changeLog.setChangeLogComponents(components);
      changeLog.setBookCode(expenseBook.getCode());
      changeLog.setBookStatus(expenseBook.getStatus());
      changeLog.setChangeLogDetails(changeLogDetails);
      // The logged change amount is the sum of the component amounts. Components of 12.50 and
      // -2.50 log 10.00.
      changeLog.setChangeAmount(
            components
                .stream()
                .map(ChangeLogComponent::getChangeAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
      );
      changeLogs.add(changeLog);
    }
  }
  /**
   * Rebinds a vendor's books in one month to the contract named in the event. If that contract has
   * books in the window, its monthly aggregations are re-synced; charges are then recomputed
   * against the contract, a change log records the old contract code, and each book gets the
   * contract and its billing address.
   */
  @Override
  @Transactional
  public void handleFanOutEvent(ContractFanOutEvent contractFanOutEvent) {
    log.info("Handling contract fanout event for {}", contractFanOutEvent);
    PartnerBillingTerm partnerBillingTerm = partnerBillingTermService
        .getPartnerContract(contractFanOutEvent.getContractCode());
    // No active contract means nothing is changed; the event is logged and dropped.
    if (partnerBillingTerm == null) {
      log.info("Couldn't find active PartnerBillingTerm for contractCode: {}. "
              + "This means that either the event is from unknown origin, or the contract is "
              + "already overlapped. In any case we dont need to process this.",
          contractFanOutEvent.getContractCode()
      );
      return;
    }
    // Window bounds for the event's month under the new contract.
    Pair<Long, Long> fromTo = CommonUtils
        .getContractFromToForDuration(partnerBillingTerm, Duration.MONTH,
            contractFanOutEvent.getMonthId());

    // For the STANDARD OU, matched case-insensitively, the books are those whose contract has that
    // OU plus those with no contract at all. For any other OU, books are matched by their run
    // sheet's OU.
    List<PartnerExpenseBook> partnerExpenseBooks =
        "STANDARD".equalsIgnoreCase(contractFanOutEvent.getOuCode())
        ? Stream.concat(
            partnerBookService.getBookByVendorCodeAndContractOuCodeAndDateBetween(
                contractFanOutEvent.getExpenseType(), contractFanOutEvent.getVendorCode(),
                contractFanOutEvent.getOuCode(), fromTo.getLeft(),
                fromTo.getRight()
            ).stream(),
            partnerBookService.getBookByVendorCodeAndDateBetweenAndMissingContract(
                contractFanOutEvent.getExpenseType(), contractFanOutEvent.getVendorCode(),
                fromTo.getLeft(), fromTo.getRight()
            ).stream()
    ).collect(Collectors.toList())
        : partnerBookService.getBookByVendorCodeAndRunSheetOuCodeAndDateBetween(
            contractFanOutEvent.getExpenseType(), contractFanOutEvent.getVendorCode(),
            contractFanOutEvent.getOuCode(), fromTo.getLeft(), fromTo.getRight()
        );

    // Aggregations are synced only when there are books, once per non-null service request type on
    // the contract's commercials, so the handlers below see fresh totals.
    if (CollectionUtils.isNotEmpty(partnerExpenseBooks)) {
      partnerBillingTerm.getPartnerBillingCommercials().stream().map(PartnerBillingCommercial::getServiceRequestType).filter(Objects::nonNull).forEach(
          serviceRequestType -> syncAggregation(Duration.MONTH,
              contractFanOutEvent.getMonthId(), serviceRequestType,
              contractFanOutEvent.getContractCode()
          )
      );
    }

    Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>
        aggregationMap = consignmentAggregationDetailsService
        .getAggregationDTOs(contractFanOutEvent.getContractCode());

    // The distinct contract codes the books are moving away from. Books with no contract add
    // nothing here.
    Set<String> previousContractCodes = partnerExpenseBooks.stream()
        .map(PartnerExpenseBook::getPartnerBillingTerm)
        .filter(Objects::nonNull)
        .map(PartnerBillingTerm::getContractCode)
        .collect(Collectors.toSet());

    // The empty code stands for books without a previous contract, so the lookup by old code below
    // always finds a detail.
    previousContractCodes.add("");
    // One shared detail per old code. The set input keeps keys unique, so toMap can't hit a
    // duplicate key.
    Map<String, ChangeLogDetail> changeLogDetailMap = previousContractCodes.stream()
        .map(oldCode ->
            ChangeLogDetail.builder()
              .fieldName("Contract code")
              .fieldOldValue(oldCode)
              .fieldNewValue(contractFanOutEvent.getContractCode())
              .build()
        ).collect(Collectors.toMap(ChangeLogDetail::getFieldOldValue, Function.identity()));
    List<ChangeLog> changeLogs = new ArrayList<>();
    // The billing address is resolved once from the new contract's site and the vendor's settings,
    // and assigned to every book.
    Map<String, String> siteMap =
        billingAddressDetailService.getStatesFromSiteCode(Collections.singletonList(partnerBillingTerm.getSiteCode()));
    VendorSettingDTO vendorSettingDTO =
        billingAddressDetailService.getVendorSetting(contractFanOutEvent.getVendorCode(), contractFanOutEvent.getExpenseType());
    BillingAddressDetail billingAddressDetail =
        billingAddressDetailService.getBillingAddressDetail(siteMap, partnerBillingTerm, vendorSettingDTO);

    partnerExpenseBooks.forEach(
        expenseBook -> {
          PartnerBillingTerm oldPartnerBillingTerm = expenseBook.getPartnerBillingTerm();
          String oldContractCode = oldPartnerBillingTerm == null
              ? ""
              : oldPartnerBillingTerm.getContractCode();
          log.info("Updating partnerBook: {} for contract {}, oldContract: {}",
              expenseBook.getCode(), contractFanOutEvent.getContractCode(), oldContractCode
          );
          // The old contract's charge aggregation task for this run sheet is flagged only if it
          // already exists, since the book is leaving it.
          chargeAggregationTaskService.markTaskDirtyIfExists(oldPartnerBillingTerm, expenseBook.getRunSheet());
          List<ChangeLogComponent> components = new ArrayList<>();
          // Handlers get the new contract explicitly, because the book still references the old
          // one until the assignment below.
          chargeHandlerRegistry
              .getHandlers(expenseBook.getRunSheet().getExpenseType())
              .forEach(chargeHandler ->
                  components.addAll(
                      chargeHandler.doHandle(partnerBillingTerm, expenseBook, aggregationMap)
                  )
              );
          populateChangeLogs(
              changeLogs,
              expenseBook,
              Collections.singletonList(changeLogDetailMap.get(oldContractCode)),
              components
          );
          // Assignment happens after handling and logging, so the change log captures the move
          // from the old contract.
          expenseBook.setPartnerBillingTerm(partnerBillingTerm);
          expenseBook.setBillingAddressDetail(billingAddressDetail);
        }
    );
    // Books are saved before their change logs, both in the same transaction.
    partnerBookService.prePersistAndSave(contractFanOutEvent.getExpenseType(), partnerExpenseBooks);
    changeLogService.saveAll(changeLogs);
  }

  /**
   * Sums the named aggregation properties with CommonUtils.addNullSafe, starting from zero. An
   * empty component list returns zero, and a name that is not a property of the aggregation fails
   * on the null lookup.
   */
  @Override
  public BigDecimal getFreightSum(ConsignmentAggregatedDetails aggregationDTO,
                                  List<String> freightComponents) {
    // The AtomicReference only lets the lambda replace the running total; nothing here is shared
    // across threads.
    AtomicReference<BigDecimal> freight = new AtomicReference<>(BigDecimal.ZERO);
    freightComponents
        .forEach(freightComponent -> {
          try {
            freight.set(CommonUtils.addNullSafe(freight.get(),
                (BigDecimal) aggregatedMethodMap.get(freightComponent)
                .getReadMethod()
                .invoke(aggregationDTO)));
          } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("Something Went Wrong!", e);
            throw new ExpenseBillingException("Something Went Wrong!");
          }
        });
    return freight.get();
  }

  /**
   * Partner view: the basic freight reported is the partner-adjusted figure.
   */
  @Override
  @Transactional
  public ConsignmentDetailsDTO getConsignmentDetailsForPartner(String cnote) {
    return getConsignmentDetails(cnote, Boolean.TRUE);
  }

  /**
   * Builds a read-only view of a consignment. Stored figures come from the database, and
   * consignor, consignee and volume are fetched from the billing client on a best-effort basis. A
   * blank cnote throws, and an unknown cnote returns an empty DTO rather than failing.
   */
  @Override
  @Transactional
  public ConsignmentDetailsDTO getConsignmentDetails(String cnote, Boolean forPartner) {
    if (StringUtils.isBlank(cnote)) {
      throw new ExpenseBillingException("Invalid cnote");
    }
    ConsignmentDetailsDTO consignmentDetailsDTO = new ConsignmentDetailsDTO();
    ConsignmentDetails consignmentDetails = consignmentDetailsRepository.findByCnote(cnote);
    if (consignmentDetails != null) {
      consignmentDetailsDTO.setCnote(consignmentDetails.getCnote());
      consignmentDetailsDTO.setFromPinCode(consignmentDetails.getFromPinCode());
      consignmentDetailsDTO.setToPinCode(consignmentDetails.getToPinCode());
      consignmentDetailsDTO.setClientCode(consignmentDetails.getClientCode());
      consignmentDetailsDTO.setBookingTimestamp(consignmentDetails.getBookingTimestamp());
      consignmentDetailsDTO.setDeliveryTimestamp(consignmentDetails.getDeliveryTimestamp());
      consignmentDetailsDTO.setActualWeight(consignmentDetails.getActualWeight());
      consignmentDetailsDTO.setChargedWeight(consignmentDetails.getChargedWeight());
      consignmentDetailsDTO.setBoxes(consignmentDetails.getNumberOfBoxes());
      // Only an explicit true selects the partner basic freight. Null or false returns the base
      // figure.
      if (BooleanUtils.isTrue(forPartner)) {
        consignmentDetailsDTO.setBasicFreight(consignmentDetails.getBpBasicFreight());
      } else {
        consignmentDetailsDTO.setBasicFreight(consignmentDetails.getBasicFreight());
      }
      // Any failure in the remote fetch, including a missing basic freight DTO in the response, is
      // logged and swallowed. The caller then gets the stored fields with consignor, consignee and
      // volume left unset.
      try {
        List<ConsignmentBookDTO> consignmentBookDTOS = zoomBillingClient.fetchConsignments(ServiceType.ZOOM_CORPORATE, Collections.singleton(cnote)).getResponse();
        // Only one returned booking is used, whichever the stream yields first; an empty response
        // leaves those fields unset.
        consignmentBookDTOS.stream().findAny().ifPresent(
            consignmentBookDTO -> {
              consignmentDetailsDTO.setConsignor(consignmentBookDTO.getConsignorName());
              consignmentDetailsDTO.setConsignee(consignmentBookDTO.getConsigneeName());
              consignmentDetailsDTO.setVolume(
                  consignmentBookDTO
                      .getBasicFreightDTO()
                      .getVolume()
              );
        });
      } catch (Exception e) {
        log.info("failed to fetch cn details from zoom billing cnote {} error {}", cnote, e);
      }
    }
    return consignmentDetailsDTO;
  }

  /**
   * Sums named ConsignmentDetails properties through their cached getters, passing each through
   * CommonUtils.getNonNull. An empty list returns zero.
   */
  @Override
  public BigDecimal aggregateFreightCharges(ConsignmentDetails consignmentDetails, List<String> freightComponents) {
    return freightComponents.stream()
        .map(field -> {
          try {
            // The cast assumes each named component is a BigDecimal property. Getter failures
            // surface as a generic billing exception after logging.
            return CommonUtils.getNonNull((BigDecimal) consignmentReadMethodMap.get(field)
                .invoke(consignmentDetails)
            );
          } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("Something Went Wrong!", e);
            throw new ExpenseBillingException("Something Went Wrong!");
          }
        })
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }


  /**
   * Re-syncs and flags dirty the aggregations of the period that just ended, for each duration and
   * service request type used by the contract's commercials. Nothing happens unless today falls in
   * a new period compared with yesterday. The contract must exist, since it is dereferenced
   * without a check.
   */
  @Transactional
  @Override
  public void markAggregationDirtyWithPartnerBillingTerm(String contractCode) {

    // Duration to the distinct service request types its commercials use. The set collapses
    // repeated additions of the same type.
    Map<Duration, Set<ServiceRequestType>> durations = new EnumMap<>(Duration.class);
    final PartnerBillingTerm partnerBillingTerm = partnerBillingTermService.getPartnerContract(contractCode);
    Arrays.stream(PartnerServiceType.values())
        .forEach(partnerServiceType -> partnerBillingTerm.getPartnerBillingCommercials()
            .forEach(commercial ->
                durations
                    .computeIfAbsent(commercial.getDuration(), k -> new HashSet<>())
                    .add(commercial.getServiceRequestType())));

    durations.forEach((duration, serviceRequestTypes) ->
        serviceRequestTypes.forEach(serviceRequestType ->  {
          // The current and yesterday's period ids are compared to detect the first day of a new
          // period. For MONTH on the first of a month they differ, so last month is processed;
          // mid-month they match and nothing is done.
          int currentDurationId =
              DurationUtils.getDurationLocalEpochId(duration, DateTime.now().getMillis());
          int yesterdayDurationId =
              DurationUtils.getDurationLocalEpochId(duration, DateTime.now().minusDays(1).getMillis());
          // NONE durations and commercials without a service request type are skipped.
          if (yesterdayDurationId != currentDurationId && duration != Duration.NONE && serviceRequestType != null) {
            log.info("Marking Aggregation dirty for - duration: {}, durationId: {}, serviceReqType: {}, vendorCode: {}",
                duration, yesterdayDurationId, serviceRequestType, partnerBillingTerm.getVendorCode());
            // Syncs the period that just closed, which is yesterday's id, not the current one, and
            // then flags it so that syncAndClean recomputes the book charges.
            ConsignmentAggregatedDetails consignmentAggregatedDetails =
                syncAggregation(duration, yesterdayDurationId, serviceRequestType,
                    partnerBillingTerm.getContractCode()
                );
            consignmentAggregatedDetails.setIsDirty(true);
          }
        })
    );
  }
}
