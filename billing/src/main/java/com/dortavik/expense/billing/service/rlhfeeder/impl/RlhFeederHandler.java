/*
 * Handles vendor contract lifecycle events for RLH feeder expenses and answers generic book
 * queries for that expense type. At startup it registers itself in the handler registry, which
 * then dispatches RLH feeder contracts to it. Activation registers batch charge metadata for the
 * base charge criteria and then the fallback criteria, and publishes one tag event per eligible
 * book. Expiry and discard close the contract's batches and publish one untag event per tagged
 * book. Book, charge and summary calls cast generic types to RLH feeder types or pass through to
 * RlhFeederBookService.
 */
package com.dortavik.expense.billing.service.rlhfeeder.impl;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederContractDTO;
import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederRouteChargeBasis;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.internal.RlhContractTagEventDTO;
import com.dortavik.expense.billing.dto.internal.RlhContractUnTagEventDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBook;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBookCharge;
import com.dortavik.expense.billing.enums.BatchChargeMetadataType;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.InternalEventType;
import com.dortavik.expense.billing.event.producer.KafkaEventProducer;
import com.dortavik.expense.billing.service.BatchChargeMetadataService;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseHandler;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class RlhFeederHandler implements ExpenseHandler {

  private static final Logger log = LoggerFactory.getLogger(RlhFeederHandler.class);
  /**
   * Registry key used by init; every other method here ignores any expenseType argument it
   * receives.
   */
  private static ExpenseType expenseType = ExpenseType.RLH_FEEDER;
  @Autowired
  private ICacheFactory cacheFactory;
  @Autowired
  private ChangeLogService changeLogService;
  @Autowired
  private KafkaEventProducer kafkaEventProducer;
  @Autowired
  private RlhFeederBookService rlhFeederBookService;
  @Autowired
  private EntityApprovalService entityApprovalService;
  @Autowired
  private ExpenseHandlerRegistry accountHandlerRegistry;
  @Autowired
  private BatchChargeMetadataService batchChargeMetadataService;

  /**
   * Runs once after injection, so the registry can route RLH_FEEDER events and queries to this
   * bean.
   */
  @PostConstruct
  public void init() {
    accountHandlerRegistry.registerHandler(expenseType, this);
  }

  @Override
  @Transactional
  public void handleContractActivationEvent(VendorContractDTO vendorContractDTO) {
    // Assumes the registry only passes RLH feeder contracts; any other subtype throws
    // ClassCastException here.
    RlhFeederContractDTO rlhFeederContractDTO = (RlhFeederContractDTO) vendorContractDTO;
    // Default period, kept for VARIABLE_WEIGHT and replaced by the km commercial's period for
    // FIXED_KM.
    BillingCycle chargePeriod = BillingCycle.MONTHLY;
    // No default branch: any other criteria creates no base batches, but fallback metadata and tag
    // events still follow.
    switch (rlhFeederContractDTO.getCommercialDTO().getBaseChargeCriteria()) {
      case FIXED_ROUTE:
        // One batch set per route, keyed by contract code plus route code; FIXED_CHARGE routes get
        // none. For example, routes A (per km), B (fixed) and C (per kg) register batches for A
        // and C only.
        rlhFeederContractDTO
            .getCommercialDTO()
            .getRouteCommercialDTOs()
            .stream()
            .filter(routeCommercial -> routeCommercial.getChargeBasis() != RlhFeederRouteChargeBasis.FIXED_CHARGE)
            .forEach(routeCommercial -> {
              switch (routeCommercial.getChargeBasis()) {
                case CHARGE_PER_KM:
                  log.info(
                      "Registering Route Km metadata for {} {}",
                      rlhFeederContractDTO.getCode(), routeCommercial.getCode());
                  // Per-km routes use the charge period set on that route's own km commercial.
                  batchChargeMetadataService.createBatches(
                      rlhFeederContractDTO.getCode(),
                      routeCommercial.getCode(), rlhFeederContractDTO.getExpiryDate(),
                      routeCommercial.getKmChargeCommercial().getChargePeriod(),
                      BatchChargeMetadataType.RLH_FEEDER_ROUTE_KM_BASED,
                      rlhFeederContractDTO.getEffectiveDate());
                  break;
                case CHARGE_PER_KG:
                  log.info(
                      "Registering Route Weight metadata for {} {}",
                      rlhFeederContractDTO.getCode(), routeCommercial.getCode());
                  // Per-kg routes are always batched monthly, whatever their commercial says.
                  batchChargeMetadataService.createBatches(
                      rlhFeederContractDTO.getCode(),
                      routeCommercial.getCode(), rlhFeederContractDTO.getExpiryDate(),
                      BillingCycle.MONTHLY,
                      BatchChargeMetadataType.RLH_FEEDER_ROUTE_WEIGHT_BASED,
                      rlhFeederContractDTO.getEffectiveDate());
                  break;
              }
            });
        break;
      case FIXED_KM:
        log.info("Registering Km metadata for {} ", rlhFeederContractDTO.getCode());
        chargePeriod = rlhFeederContractDTO.getCommercialDTO().getKmCommercialDTO().getChargePeriod();
        // A null route code makes these contract-level batches rather than per-route ones.
        batchChargeMetadataService.createBatches(
            rlhFeederContractDTO.getCode(), null,
            rlhFeederContractDTO.getExpiryDate(), chargePeriod,
            BatchChargeMetadataType.RLH_FEEDER_KM_BASED,
            rlhFeederContractDTO.getEffectiveDate());
        break;
      case VARIABLE_WEIGHT:
        log.info("Registering Variable Weight metadata for {} ", rlhFeederContractDTO.getCode());
        batchChargeMetadataService.createBatches(
            rlhFeederContractDTO.getCode(), null,
            rlhFeederContractDTO.getExpiryDate(), chargePeriod,
            BatchChargeMetadataType.RLH_FEEDER_WEIGHT_BASED,
            rlhFeederContractDTO.getEffectiveDate());
        break;
    }

    // unconditionally create fallback request
    createFallbackMetadata(rlhFeederContractDTO);
    // Runs after every batch registration; eligible books come from the contract's vendor code and
    // its effective-to-expiry window.
    fanOutTagEvents(rlhFeederContractDTO); //eligible books
  }

  /**
   * Adds a second, contract-level batch registration when a fallback criteria is set. A null
   * criteria returns early, and criteria other than FIXED_KM or VARIABLE_WEIGHT only log. For
   * example, base FIXED_ROUTE with fallback FIXED_KM yields per-route batches plus one
   * RLH_FEEDER_KM_BASED set.
   */
  private void createFallbackMetadata(RlhFeederContractDTO rlhFeederContractDTO) {
    if (rlhFeederContractDTO.getCommercialDTO().getFallbackChargeCriteria() == null) {
      log.info("Nno Fallback for contract {}", rlhFeederContractDTO.getCode());
      return;
    }
    BillingCycle chargePeriod = BillingCycle.MONTHLY;
    switch (rlhFeederContractDTO.getCommercialDTO().getFallbackChargeCriteria()) {
      case FIXED_KM:
        log.info("Registering Fallback Km metadata for {} ", rlhFeederContractDTO.getCode());
        // The fallback reads the same km commercial as a base FIXED_KM contract, so both use one
        // charge period.
        chargePeriod = rlhFeederContractDTO.getCommercialDTO().getKmCommercialDTO().getChargePeriod();
        batchChargeMetadataService.createBatches(
            rlhFeederContractDTO.getCode(), null,
            rlhFeederContractDTO.getExpiryDate(), chargePeriod,
            BatchChargeMetadataType.RLH_FEEDER_KM_BASED,
            rlhFeederContractDTO.getEffectiveDate());
        break;
      case VARIABLE_WEIGHT:
        log.info("Registering Fallback Variable Weight metadata for {} ", rlhFeederContractDTO.getCode());
        batchChargeMetadataService.createBatches(
            rlhFeederContractDTO.getCode(), null,
            rlhFeederContractDTO.getExpiryDate(), chargePeriod,
            BatchChargeMetadataType.RLH_FEEDER_WEIGHT_BASED,
            rlhFeederContractDTO.getEffectiveDate());
        break;
      default:
        log.info("Nno Fallback for contract {}", rlhFeederContractDTO.getCode());
        break;
    }
  }

  @Override
  @Transactional
  public void handleContractExpirationEvent(VendorContractDTO vendorContractDTO) {
    RlhFeederContractDTO rlhFeederContractDTO = (RlhFeederContractDTO) vendorContractDTO;
    // Batches are closed after the expiry date first, then books still tagged past that date are
    // untagged.
    batchChargeMetadataService.expireBatchAfter(rlhFeederContractDTO.getCode(),
        rlhFeederContractDTO.getExpiryDate());
    Set<String> bookCodesToUnTag = rlhFeederBookService
        .fetchBookCodesToUnTagContract(vendorContractDTO.getCode(), vendorContractDTO.getExpiryDate());
    fanOutUnTagEvents(bookCodesToUnTag, rlhFeederContractDTO);
  }

  /**
   * Builds one reference event carrying the contract, the untag type and the expiry date as
   * trigger time. Each book then gets its own copy with event key and book code set to that book's
   * code. A null or empty set only logs and sends nothing.
   */
  private void fanOutUnTagEvents(Set<String> bookCodes, RlhFeederContractDTO contractDTO) {
    if (CollectionUtils.isEmpty(bookCodes)) {
      log.info("No Books to Untag on expiry/discard of contract {}", contractDTO.getCode());
      return;
    }
    RlhContractUnTagEventDTO referenceContractUnTagEvent = new RlhContractUnTagEventDTO();
    referenceContractUnTagEvent.setRlhFeederContractDTO(contractDTO);
    referenceContractUnTagEvent.setEventType(InternalEventType.RLH_CONTRACT_UN_TAG);
    referenceContractUnTagEvent.setTriggeredAt(contractDTO.getExpiryDate());
    bookCodes.forEach(bookCode -> {
      RlhContractUnTagEventDTO bookUnTagEvent =
          new RlhContractUnTagEventDTO(referenceContractUnTagEvent);
      bookUnTagEvent.setEventKey(bookCode);
      bookUnTagEvent.setBookCode(bookCode);
      kafkaEventProducer.sendInternalEvent(bookUnTagEvent);
    });
  }

  /**
   * Mirrors fanOutUnTagEvents for activation, but triggers at the effective date. It selects books
   * by the contract profile's vendor code and the effective and expiry dates.
   */
  private void fanOutTagEvents(RlhFeederContractDTO contractDTO) {
    Set<String> bookCodes = rlhFeederBookService
        .fetchBookCodesToTagContract(
            contractDTO.getProfileDTO().getVendorCode(),
            contractDTO.getEffectiveDate(),
            contractDTO.getExpiryDate());
    if (CollectionUtils.isEmpty(bookCodes)) {
      log.info("No Books to Tag on Activation of contract {}", contractDTO.getCode());
      return;
    }
    RlhContractTagEventDTO referenceContractTagEvent = new RlhContractTagEventDTO();
    referenceContractTagEvent.setRlhFeederContractDTO(contractDTO);
    referenceContractTagEvent.setEventType(InternalEventType.RLH_CONTRACT_TAG);
    referenceContractTagEvent.setTriggeredAt(contractDTO.getEffectiveDate());
    bookCodes.forEach(bookCode -> {
      RlhContractTagEventDTO bookTagEvent = new RlhContractTagEventDTO(referenceContractTagEvent);
      bookTagEvent.setEventKey(bookCode);
      bookTagEvent.setBookCode(bookCode);
      kafkaEventProducer.sendInternalEvent(bookTagEvent);
    });
  }

  @Override
  @Transactional
  public void handleContractDiscardEvent(VendorContractDTO vendorContractDTO) {
    RlhFeederContractDTO rlhFeederContractDTO = (RlhFeederContractDTO) vendorContractDTO;
    // Discard deactivates all of the contract's batches instead of expiring them at a date. The
    // null date passed next leaves the choice of books to the book service.
    batchChargeMetadataService.markBatchInactive(rlhFeederContractDTO.getCode());
    Set<String> bookCodesToUnTag = rlhFeederBookService
        .fetchBookCodesToUnTagContract(vendorContractDTO.getCode(), null);
    fanOutUnTagEvents(bookCodesToUnTag, rlhFeederContractDTO);
  }

  @Override
  public List<EntityActionLedgerDTO> getActionLogs(String bookCode) {
    // Ledger entries are looked up by book code under the RLH_FEEDER_BOOK entity type.
    return entityApprovalService.getEntityLedger(bookCode, EntityType.RLH_FEEDER_BOOK.name());
  }

  @Override
  public Class<?> getContractDTODeserializationClass() {
    return RlhFeederContractDTO.class;
  }

  @Override
  public BookDetailSummaryDTO getSectionSummary(String bookCode) {
    return rlhFeederBookService.createSummary(bookCode);
  }

  @Override
  public Map<String, String> getAdjustmentChargeReasonEnum(ExpenseType expenseType) {
    // Ignores the expenseType argument and always builds the map from the RLH adjustment
    // constants.
    return CommonUtils.generateAdjustmentReasonMap(Constants.RLH_ADJUSTMENTS);
  }

  @Override
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
    return rlhFeederBookService.getBooksByFilter(expenseBookFilterDTO, page, size);
  }

  @Override
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
    return rlhFeederBookService.getSummary(expenseBookFilterDTO);
  }

  /**
   * Vendor setting updates have no effect for this expense type.
   */
  @Override
  public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {

  }

  @Override
  public ExpenseBook getBookByCode(ExpenseType expenseType, String code) {
    return rlhFeederBookService.get(code);
  }

  @Override
  public List<ExpenseBookCharge> getChargesByBook(ExpenseType expenseType, ExpenseBook expenseBook) {
    // Returns a new list, so adding to or removing from it leaves the book's own charge collection
    // unchanged; use addChargeToBook to attach charges.
    return new ArrayList<>(((RlhFeederBook)expenseBook).getBookCharges());
  }

  @Override
  public void prePersistAndSaveBook(ExpenseType expenseType, ExpenseBook expenseBook) {
    rlhFeederBookService.preProcessAndSave((RlhFeederBook) expenseBook);
  }

  @Override
  public ExpenseBookCharge getNewCharge(ExpenseType expenseType,ExpenseBook expenseBook) {
    // The charge points back to its book but is not yet in the book's charge collection.
    return RlhFeederBookCharge.builder().rlhFeederBook((RlhFeederBook) expenseBook).build();
  }

  /**
   * Mutates the book's own collection; the charge must be an RlhFeederBookCharge, such as one made
   * by getNewCharge, or the cast fails.
   */
  @Override
  public void addChargeToBook(ExpenseType expenseType, ExpenseBook expenseBook, ExpenseBookCharge expenseBookCharge) {
    ((RlhFeederBook)expenseBook).getBookCharges().add((RlhFeederBookCharge) expenseBookCharge);
  }

  @Override
  public String getProvisionCodeFromBookCode(String bookCode) {
    // Always returns null, so callers must cope with no provision code for RLH feeder books.
    return null;
  }

  @Override
  public List<ProvisionSummaryDTO> getBookProvisionAmount(Long startTimestamp,
      Long endTimestamp, ExpenseType expenseType) {
    // Always returns null rather than an empty list for any time range.
    return null;
  }
}
