/*
 * Consumes run sheet update events and keeps the stored run sheet, its consignment components and
 * the partner expense books in step with the incoming consignment list. The update flow validates
 * the event, rewrites the run sheet's fields and components, orphans books for dropped
 * consignments, picks a billing term for the run sheet's OU (falling back to "STANDARD" terms),
 * creates books for newly added consignments and runs every registered charge handler on them. It
 * then sums the books' BP_ODA charges onto the run sheet and saves the books. The steps share the
 * run sheet entity and one aggregation map, so their order matters: component history is read
 * before it is replaced, and the ODA total is computed only after charges exist.
 */
package com.dortavik.expense.billing.service.partner.impl;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.dto.partner.RunSheetDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingCommercial;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheetComponent;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.exceptions.ConsumerRecordMalformedException;
import com.dortavik.expense.billing.repository.mysql.partner.RunSheetRepository;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.service.partner.ChargeHandler;
import com.dortavik.expense.billing.service.partner.ChargeHandlerRegistry;
import com.dortavik.expense.billing.service.partner.ConsignmentAggregationDetailsService;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailHelperService;
import com.dortavik.expense.billing.service.partner.PartnerBillingTermService;
import com.dortavik.expense.billing.service.partner.RunSheetService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.vms.dtos.VendorSettingDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service holding no state of its own beyond its injected collaborators, so one instance
 * can serve every event.
 */
@Slf4j
@Service
public class RunSheetServiceImpl implements RunSheetService {

  @Autowired private RunSheetRepository runSheetRepository;

  @Autowired private ConsignmentDetailHelperService consignmentDetailHelperService;

  @Autowired private ConsignmentAggregationDetailsService consignmentAggregationDetailsService;

  @Autowired private PartnerBillingTermService partnerBillingTermService;

  @Autowired private ChargeHandlerRegistry chargeHandlerRegistry;

  @Autowired private PartnerBookService partnerBookService;

  @Autowired private BillingAddressDetailService billingAddressDetailService;

  /**
   * Looks up run sheets for a single consignment note by wrapping it in a one-element set for the
   * repository's multi-cnote query.
   */
  @Override
  @Transactional
  public List<RunSheet> getByCnote(String cnote) {
    return runSheetRepository.findByCnotes(Collections.singleton(cnote));
  }

  /**
   * Processes one run sheet event; with ignoreIfNotPresent true, an event for a code and service
   * type that has no active run sheet is dropped instead of creating one, and an event failing the
   * basic field checks is dropped silently without an exception.
   */
  @Override
  @Transactional
  // by default exceptions other that RunTimeException are not rolled back
  public void handleRunSheetUpdateEvent(RunSheetDTO runSheetDTO, boolean ignoreIfNotPresent)
      throws ConsumerRecordMalformedException {
    if (!validConsumableEvent(runSheetDTO)) {
      return;
    }
    RunSheet runSheet =
        runSheetRepository.findByCodeAndPartnerServiceTypeAndIsActiveIsTrue(
            runSheetDTO.getCode(), runSheetDTO.getPartnerServiceType());
    // find runsheet else create a new runsheet
    boolean isUpdate = (runSheet != null);
    // Return before any entity is created or changed, so an ignored event leaves nothing to
    // persist.
    if (!isUpdate && ignoreIfNotPresent) {
      return;
    }
    RunSheet finalRunSheet = isUpdate ? runSheet : getNewRunSheet();
    // Captured before setBasicDetails replaces the component list, because afterwards the old
    // cnotes can no longer be told apart from the incoming ones.
    Set<String> previousCNotes =
        finalRunSheet
            .getRunSheetComponents()
            .stream()
            .map(runSheetComponent -> runSheetComponent.getConsignmentDetails().getCnote())
            .collect(Collectors.toSet());

    // Must run before setBasicDetails overwrites the OU code; a new run sheet has a blank OU code,
    // so only updates can fail the OU check.
    validateChanges(finalRunSheet, runSheetDTO);

    setBasicDetails(finalRunSheet, runSheetDTO);

    if (!isUpdate) {
      // A new run sheet is persisted before books are looked up or created against it.
      runSheetRepository.save(finalRunSheet);
    }

    // Guava view of cnotes in the event but not on the run sheet before; e.g. previous {A,B} and
    // incoming {B,C} gives {C}.
    Set<String> addedCNotes = Sets.difference(runSheetDTO.getCnotes(), previousCNotes);
    Map<String, ODAType> cnoteToODAType = new HashMap<>();

    // With duplicate cnotes in the event, the later entry's ODA type wins.
    runSheetDTO.getCnDetailsDTOs().forEach(e -> cnoteToODAType.put(e.getCnote(), e.getOdaType()));

    // Terms are grouped by OU code so getContract can pick the run sheet's OU list and the
    // "STANDARD" list directly.
    Map<String, List<PartnerBillingTerm>> ouContractMap =
        partnerBillingTermService
            .getPartnerContracts(
                finalRunSheet.getVendorCode(),
                runSheetDTO.getExpenseType(),
                finalRunSheet.getRunSheetTimestamp())
            .stream()
            .collect(Collectors.groupingBy(PartnerBillingTerm::getOuCode));
    // Get Books associated with partner runsheet else create a new book

    List<PartnerExpenseBook> expenseBooks =
        partnerBookService.getBookByCnoteAndRunSheetAndVendorCode(
            runSheetDTO.getExpenseType(), addedCNotes, finalRunSheet, runSheetDTO.getVendorCode());
    // Added cnotes that already have a book for this run sheet and vendor are excluded, so a
    // replayed event does not create a second book.
    Set<String> newCnotes =
        Sets.difference(
            addedCNotes,
            expenseBooks
                .stream()
                .map(book -> book.getConsignmentDetails().getCnote())
                .collect(Collectors.toSet()));
    // Taken from the freshly rebuilt components, so each ConsignmentDetails is the instance
    // attached to this run sheet.
    Set<ConsignmentDetails> addedConsignments =
        finalRunSheet
            .getRunSheetComponents()
            .stream()
            .map(RunSheetComponent::getConsignmentDetails)
            .filter(consignment -> newCnotes.contains(consignment.getCnote()))
            .collect(Collectors.toSet());

    // Site codes come from every fetched term, not only the chosen one, so the state lookup covers
    // whichever term is used.
    Map<String, String> siteMap =
        billingAddressDetailService.getStatesFromSiteCode(
            ouContractMap
                .values()
                .stream()
                .flatMap(Collection::stream)
                .map(PartnerBillingTerm::getSiteCode)
                .collect(Collectors.toList()));
    VendorSettingDTO vendorSettingDTO =
        billingAddressDetailService.getVendorSetting(
            finalRunSheet.getVendorCode(), finalRunSheet.getExpenseType());
    Map<String, BillingAddressDetail> billingAddressDetailMap = new HashMap<>();

    // The term is chosen by the run sheet timestamp, so every book created from this event shares
    // one contract.
    PartnerBillingTerm partnerBillingTerm =
        getContract(
            ouContractMap,
            finalRunSheet.getOuCode(),
            finalRunSheet.getRunSheetTimestamp(),
            finalRunSheet.getPartnerServiceType());

    if (partnerBillingTerm == null) {
      log.warn("Partner billing term not found for runSheetDto: {}", runSheetDTO);
    }
    // Runs even with no term; in that case the ODA type is just the highest component ODA type.
    updateRunSheetOdaType(finalRunSheet, partnerBillingTerm);
    BillingAddressDetail defaultBillingAddressDetail =
        billingAddressDetailService.getBillingAddressDetail(
            siteMap, partnerBillingTerm, vendorSettingDTO);
    // Books are created even without a term; they then get a null term and a null billing address.
    List<PartnerExpenseBook> newExpenseBooks =
        addedConsignments
            .stream()
            .map(
                consignment -> {
                  BillingAddressDetail billingAddressDetail = null;
                  if (partnerBillingTerm != null) {
                    // Each contract code is mapped to the same default address, so every new book
                    // in this event gets that one address.
                    billingAddressDetail =
                        billingAddressDetailMap.computeIfAbsent(
                            partnerBillingTerm.getContractCode(), k -> defaultBillingAddressDetail);
                    billingAddressDetailMap.put(
                        partnerBillingTerm.getContractCode(), billingAddressDetail);
                  }
                  return partnerBookService.createBook(
                      partnerBillingTerm,
                      finalRunSheet,
                      cnoteToODAType,
                      consignment,
                      billingAddressDetail);
                })
            .collect(Collectors.toList());
    // The combined list holds existing and new books, so the un-orphan, ODA total and save steps
    // below cover both.
    expenseBooks.addAll(newExpenseBooks);

    // Keyed by cnote after dropping books of other vendors; two books for the same cnote and
    // vendor would make toMap throw IllegalStateException.
    Map<String, PartnerExpenseBook> bookMap =
        expenseBooks
            .stream()
            .filter(book -> book.getVendorCode().equals(runSheetDTO.getVendorCode()))
            .collect(
                Collectors.toMap(
                    book -> book.getConsignmentDetails().getCnote(), Function.identity()));
    log.info("bookMap created: {} - for runSheet: {}", bookMap, finalRunSheet);
    Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>
        aggregatedDetails;
    // With a term, aggregation counters come from the contract and this run sheet's components;
    // without one, an empty map is used so handlers still receive a non-null structure.
    if (partnerBillingTerm != null) {
      aggregatedDetails =
          consignmentAggregationDetailsService.getAggregationMapUpdatedWithRunSheetComponents(
              partnerBillingTerm.getContractCode(), finalRunSheet);
    } else {
      aggregatedDetails = CommonUtils.getNewAggregationMap();
    }

    // Charges are computed only for consignments that just got a new book; consignments with
    // existing books keep their charges.
    addedConsignments.forEach(
        consignment ->
            calculate(
                consignment,
                bookMap.get(consignment.getCnote()),
                partnerBillingTerm,
                aggregatedDetails));

    // Mark the expense books of this runsheet as un-orphaned
    partnerBookService.markBooksUnOrphaned(
        finalRunSheet.getExpenseType(), expenseBooks, "Run Sheet", finalRunSheet.getCode());

    // Must come after calculate, because the total is read from charges the handlers have just
    // created.
    updateRunSheetOdaAmount(finalRunSheet, expenseBooks);

    // Books are saved last, after un-orphaning and charge calculation have updated them.
    partnerBookService.prePersistAndSave(finalRunSheet.getExpenseType(), expenseBooks);
  }

  /**
   * Collects every failing reason into one message rather than stopping at the first; the trailing
   * "{}" is the SLF4J placeholder filled with the DTO.
   */
  private boolean validConsumableEvent(RunSheetDTO runSheetDTO) {
    boolean isValid = true;
    StringBuilder errorMessage = new StringBuilder("Not Consuming runSheet event because : ");
    if (StringUtils.isBlank(runSheetDTO.getVendorCode())) {
      errorMessage.append("vendor code is null, ");
      isValid = false;
    }

    if (runSheetDTO.getRunSheetTimestamp() == null) {
      errorMessage.append("runSheet Timestamp is null, ");
      isValid = false;
    }

    if (StringUtils.isBlank(runSheetDTO.getOuCode())) {
      errorMessage.append("ouCode is null, ");
      isValid = false;
    }

    if (!isValid) {
      errorMessage.append(" runSheetDTO: {} ");
      log.info(errorMessage.toString(), runSheetDTO);
    }
    return isValid;
  }

  /**
   * Adds the amounts of all BP_ODA charges across the given books, skipping null amounts; with no
   * books or no such charges the total is zero.
   */
  private void updateRunSheetOdaAmount(
      RunSheet runSheet, List<PartnerExpenseBook> expenseBooks) {
    runSheet.setRunSheetODAAmount(
        expenseBooks
            .stream()
            .map(
                e ->
                    partnerBookService
                        .getChargeByBook(runSheet.getExpenseType(), e)
                        .stream()
                        .filter(
                            c ->
                                PartnerChargeType.BP_ODA
                                    .name()
                                    .equals(c.getChargeType()))
                        .map(ExpenseBookCharge::getChargeAmount)
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal.ZERO, BigDecimal::add))
            .reduce(BigDecimal.ZERO, BigDecimal::add));
    // The applied amount starts equal to the computed ODA amount.
    runSheet.setRunSheetODAAppliedAmount(runSheet.getRunSheetODAAmount());
  }

  /**
   * Finds active run sheets of the term's vendor, service type and ODA type whose timestamp falls
   * within the window that CommonUtils derives from the term, duration and duration id; the
   * derived Between query includes both ends.
   */
  @Override
  public List<RunSheet> findAllByBillingTermAndDurationAndVendorAndServiceTypeAndOdaType(
      PartnerBillingTerm billingTerm,
      Duration duration,
      Integer durationId,
      PartnerServiceType partnerServiceType,
      ODAType odaType) {
    Pair<Long, Long> fromTo =
        CommonUtils.getContractFromToForDuration(billingTerm, duration, durationId);
    return runSheetRepository
        .findAllByIsActiveAndVendorCodeAndPartnerServiceTypeAndRunSheetOdaTypeAndRunSheetTimestampBetween(  // NOSONAR
            Boolean.TRUE, billingTerm.getVendorCode(), partnerServiceType, odaType,
            fromTo.getLeft(), fromTo.getRight());
  }

  private void validateChanges(RunSheet finalRunSheet, RunSheetDTO runSheetDTO)
      throws ConsumerRecordMalformedException {
    // The OU code may be set once but never switched; the comparison ignores case, so "ou1" after
    // "OU1" passes.
    if (StringUtils.isNotBlank(finalRunSheet.getOuCode())
        && !finalRunSheet.getOuCode().equalsIgnoreCase(runSheetDTO.getOuCode())) {
      throw new ConsumerRecordMalformedException(
          String.format(
              "Invalid state change, ou code can not be changed, runSheetIdentifier: %s_%s_%s",
              runSheetDTO.getExpenseType(),
              runSheetDTO.getPartnerServiceType(),
              runSheetDTO.getCode()));
    }
    // The vendor code must match the whole pattern: "V-", one uppercase letter, then five digits,
    // e.g. "V-A12345"; anything else, including null, throws.
    if (runSheetDTO.getVendorCode() != null
        && Pattern.compile("V-[A-Z][0-9]{5}").matcher(runSheetDTO.getVendorCode()).matches()) {
      if (runSheetDTO.getRunSheetTimestamp() == null) {
        throw new ConsumerRecordMalformedException(
            String.format(
                "Missing timestamp, runSheetIdentifier: %s_%s_%s",
                runSheetDTO.getExpenseType(),
                runSheetDTO.getPartnerServiceType(),
                runSheetDTO.getCode()));
      }
    } else {
      throw new ConsumerRecordMalformedException(
          String.format(
              "Invalid vendor code, runSheetIdentifier: %s_%s_%s",
              runSheetDTO.getExpenseType(),
              runSheetDTO.getPartnerServiceType(),
              runSheetDTO.getCode()));
    }
  }

  /**
   * Only components still inactive after setBasicDetails count as deleted; reused components were
   * reactivated, so their books stay attached.
   */
  private void orphanDeletedComponents(
      RunSheet finalRunSheet, Collection<RunSheetComponent> deletedComponents) {
    List<String> orphanedCnotes =
        deletedComponents
            .stream()
            .filter(runSheetComponent -> !runSheetComponent.getActive())
            .map(runSheetComponent -> runSheetComponent.getConsignmentDetails().getCnote())
            .collect(Collectors.toList());
    partnerBookService.markBooksOrphan(
        finalRunSheet.getExpenseType(),
        partnerBookService.getBookByCnoteAndRunSheet(
            finalRunSheet.getExpenseType(), orphanedCnotes, finalRunSheet),
        "Run Sheet",
        finalRunSheet.getCode());
  }

  /**
   * Returns the first term valid at the timestamp for the service type whose OU matches exactly,
   * else the first valid "STANDARD" term, else null; a null timestamp yields null at once.
   */
  private PartnerBillingTerm searchWithTimestamp(
      List<PartnerBillingTerm> partnerBillingTerms,
      Long bookTimestamp,
      PartnerServiceType partnerServiceType,
      String ouCode) {
    if (bookTimestamp == null) {
      return null;
    }
    // e.g. for OU "OU1" with no valid OU1 term but a valid STANDARD term, the first filter finds
    // nothing and orElseGet returns the STANDARD term.
    return CommonUtils.getListOrEmptyList(partnerBillingTerms)
        .stream()
        .filter(
            term ->
                filterContract(term, bookTimestamp, partnerServiceType)
                    && term.getOuCode().equals(ouCode))
        .findFirst()
        .orElseGet(
            () ->
                CommonUtils.getListOrEmptyList(partnerBillingTerms)
                    .stream()
                    .filter(
                        term ->
                            filterContract(term, bookTimestamp, partnerServiceType)
                                && term.getOuCode().equals("STANDARD"))
                    .findFirst()
                    .orElse(null));
  }

  private boolean filterContract(
      PartnerBillingTerm term, Long bookTimestamp, PartnerServiceType partnerServiceType) {
    // Both date bounds are inclusive, and the term must have at least one commercial for the
    // requested service type.
    return term.getEffectiveDate() <= bookTimestamp
        && term.getExpiryDate() >= bookTimestamp
        && term.getPartnerBillingCommercials()
            .stream()
            .anyMatch(
                partnerBillingCommercial ->
                    partnerServiceType.equals(partnerBillingCommercial.getPartnerServiceType()));
  }

  private PartnerBillingTerm getContract(
      Map<String, List<PartnerBillingTerm>> ouContractMap,
      String ouCode,
      Long bookTimestamp,
      PartnerServiceType partnerServiceType) {
    // OU-specific terms are placed before STANDARD terms, so each findFirst in searchWithTimestamp
    // sees them in that order.
    return searchWithTimestamp(
        Lists.newArrayList(
            Iterables.concat(
                CommonUtils.getListOrEmptyList(ouContractMap.get(ouCode)),
                CommonUtils.getListOrEmptyList(
                    ouContractMap.get("STANDARD")))),
        bookTimestamp,
        partnerServiceType,
        ouCode);
  }

  /**
   * Hands one book to every charge handler registered for the run sheet's expense type; the term
   * may be null and the aggregation map is shared and mutated across calls.
   */
  private void calculate(
      ConsignmentDetails consignmentDetails,
      PartnerExpenseBook expenseBook,
      PartnerBillingTerm partnerBillingTerm,
      Map<ServiceRequestType, Map<Duration, Map<Integer, ConsignmentAggregatedDetails>>>
          aggregatedDetails) {
    log.info(
        "Calculating charge for cnote: {}, expenseBook: {}, partnerBillingTermID: {}",
        consignmentDetails.getCnote(),
        expenseBook.getCode(),
        partnerBillingTerm);
    // Handlers are keyed by the expense type of the book's run sheet, which setBasicDetails copied
    // from the event.
    Set<ChargeHandler> chargeHandlers =
        chargeHandlerRegistry.getHandlers(expenseBook.getRunSheet().getExpenseType());
    log.info("chargeHandlers : {}", chargeHandlers);

    chargeHandlers.forEach(
        chargeHandler ->
            chargeHandler.doHandle(partnerBillingTerm, expenseBook, aggregatedDetails));
  }

  /**
   * Overwrites the run sheet's fields from the DTO, then rebuilds its components so that exactly
   * the event's cnotes are active.
   */
  private void setBasicDetails(RunSheet finalRunSheet, RunSheetDTO runSheetDTO) {
    finalRunSheet.setCode(runSheetDTO.getCode());
    finalRunSheet.setPartnerServiceType(runSheetDTO.getPartnerServiceType());
    finalRunSheet.setExpenseType(runSheetDTO.getExpenseType());
    finalRunSheet.setOuCode(runSheetDTO.getOuCode());
    finalRunSheet.setVendorCode(runSheetDTO.getVendorCode());
    finalRunSheet.setRunSheetTimestamp(runSheetDTO.getRunSheetTimestamp());
    // set all active to false and set to true for incoming message only
    finalRunSheet
        .getRunSheetComponents()
        .forEach(runSheetComponent -> runSheetComponent.setActive(false));
    // Built from the old components to reuse existing rows by cnote; duplicate cnotes among old
    // components would make toMap throw.
    Map<String, RunSheetComponent> componentMap =
        finalRunSheet
            .getRunSheetComponents()
            .stream()
            .collect(
                Collectors.toMap(
                    rsc -> rsc.getConsignmentDetails().getCnote(), Function.identity()));
    finalRunSheet.setRunSheetComponents(
        runSheetDTO
            .getCnDetailsDTOs()
            .stream()
            .map(
                cnDetails -> {
                  RunSheetComponent component =
                      componentMap.getOrDefault(cnDetails.getCnote(), new RunSheetComponent());
                  component.setActive(true);
                  component.setConsignmentDetails(
                      consignmentDetailHelperService.getExistingConsignmentOrNew(
                          cnDetails.getCnote()));
                  component.setRunSheetComponentOdaType(cnDetails.getOdaType());
                  component.setRunSheet(finalRunSheet);
                  return component;
                })
            .collect(Collectors.toList()));
    // Passes all old components; the inactive filter in orphanDeletedComponents keeps only those
    // not in the event.
    orphanDeletedComponents(finalRunSheet, componentMap.values());
  }

  @Override
  public void updateRunSheetOdaType(RunSheet runsheet, PartnerBillingTerm partnerBillingTerm) {
    ODAType maxOdaInRunSheetDto =
        runsheet
            .getRunSheetComponents()
            .stream()
            .map(RunSheetComponent::getRunSheetComponentOdaType)
            .max(Comparator.comparing(ODAType::getOrder))
            .orElse(ODAType.ODA0);
    // use the lower of the run sheet max and the commercials max
    ODAType runSheetOdaType;
    if (partnerBillingTerm != null) {
      ODAType maxOdaInCommercials =
          partnerBillingTerm
              .getPartnerBillingCommercials()
              .stream()
              .filter(e -> e.getServiceRequestType() != null)
              .filter(
                  e ->
                      e.getServiceRequestType()
                              .equals(runsheet.getPartnerServiceType().getServiceRequestType())
                          && e.getChargeType().equals(PartnerChargeType.BP_ODA))
              .map(PartnerBillingCommercial::getOdaType)
              .max(Comparator.comparing(ODAType::getOrder))
              .orElse(ODAType.ODA0);
      // e.g. component max of order 3 against commercial max of order 1 gives c > 0, so the
      // commercial type is used; on a tie the commercial type is used too.
      int c = Comparator.comparingInt(ODAType::getOrder).compare(maxOdaInRunSheetDto, maxOdaInCommercials);
      runSheetOdaType = c < 0 ? maxOdaInRunSheetDto : maxOdaInCommercials;
    } else {
      runSheetOdaType = maxOdaInRunSheetDto;
    }
    runsheet.setRunSheetOdaType(runSheetOdaType);
  }

  /**
   * Starts the component list empty so the cnote collection and setBasicDetails can iterate it
   * without a null check.
   */
  private RunSheet getNewRunSheet() {
    RunSheet runSheet = new RunSheet();
    runSheet.setRunSheetComponents(new ArrayList<>());
    return runSheet;
  }
}
