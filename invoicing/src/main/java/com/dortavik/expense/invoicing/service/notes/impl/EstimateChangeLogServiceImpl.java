/*
 * Tracks price changes per estimate and serves them as suggested credit or debit notes. Each
 * incoming change becomes one EstimateChangeComponent row, and the estimate's single active
 * EstimateChangeLog keeps a running count of unconsumed rows and a summed difference amount. Reads
 * combine filtered DAO queries with lite estimate data from EstimateService and with component or
 * change-log detail from the billing client, which is called with a bearer token from the cache
 * factory. Queued work can leave two ways: it can be summed per component, or replayed in time
 * order against sub-component outstanding amounts. Consumed rows for a note can be put back into
 * the CREATED state, and their amounts are then added back onto the aggregate.
 */
package com.dortavik.expense.invoicing.service.notes.impl;

import com.google.common.collect.Lists;
import com.dortavik.expense.billing.dto.ChangeLogComponentDTO;
import com.dortavik.expense.billing.dto.ChangeLogDTO;
import com.dortavik.expense.billing.dto.ChangeLogLiteDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.ExpenseBillingClient;
import com.dortavik.expense.invoicing.dao.mysql.EstimateChangeLogDao;
import com.dortavik.expense.invoicing.dto.EstimateLiteDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.dto.notes.ComponentChangeDetailDTO;
import com.dortavik.expense.invoicing.dto.notes.EstimateChangeLogDTO;
import com.dortavik.expense.invoicing.dto.notes.SuggestedNoteComponentDTO;
import com.dortavik.expense.invoicing.dto.notes.SuggestedNoteDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateSubComponent;
import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeComponent;
import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeLog;
import com.dortavik.expense.invoicing.enums.ChangeLogStatus;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.notes.EstimateChangeComponentRepository;
import com.dortavik.expense.invoicing.repository.mysql.notes.EstimateChangeLogRepository;
import com.dortavik.expense.invoicing.service.EstimateComponentService;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.notes.EstimateChangeLogService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean whose collaborators are field-injected. Apart from the logger it holds no
 * state of its own, so all mutable data lives in the repositories and remote services.
 */
@Service
public class EstimateChangeLogServiceImpl implements EstimateChangeLogService {

  private static final Logger log = LoggerFactory.getLogger(EstimateChangeLogServiceImpl.class);

  /**
   * Supplies the bearer token passed on every billing-client call in this class.
   */
  @Autowired private ICacheFactory cacheFactory;

  @Autowired private EstimateService estimateService;

  /**
   * Runs the filtered count and row queries behind the suggested-note listing and the CSV export,
   * and loads change components by estimate or by note.
   */
  @Autowired private EstimateChangeLogDao estimateChangeLogDao;

  @Autowired private ExpenseBillingClient expenseBillingClient;

  @Autowired private EstimateComponentService estimateComponentService;

  @Autowired private EstimateChangeLogRepository estimateChangeLogRepository;

  @Autowired private EstimateChangeComponentRepository estimateChangeComponentRepository;

  /**
   * Runs the count query first and skips the row query and the estimate lookup when the count is
   * null or zero. The total in the response is the filtered count, not the size of the returned
   * page. If rows come back empty despite a nonzero count, an empty page with total 0 is returned.
   */
  @Override
  @Transactional
  public PaginatedResponse<SuggestedNoteDTO> get(
      ExpenseType expenseType,
      List<String> vendorCodes,
      List<String> estimateNumbers,
      NoteType noteType,
      BigDecimal minDifference,
      BigDecimal maxDifference,
      Long lastUpdatedFrom,
      Long lastUpdatedTo,
      int pageSize,
      int pageNumber) {
    // Page number and size passed downstream come from this sanitized request, not from the raw
    // arguments, and the response echoes the sanitized values.
    PageRequest page = CommonUtils.sanitizePageRequest(pageSize, pageNumber);
    Long count =
        estimateChangeLogDao.countSuggestedNotes(
            expenseType,
            vendorCodes,
            estimateNumbers,
            noteType,
            minDifference,
            maxDifference,
            lastUpdatedFrom,
            lastUpdatedTo);
    if (count != null && count != 0L) {
      List<EstimateChangeLogDTO> estimateChangeLogDTOs =
          estimateChangeLogDao.getChangeLogs(
              expenseType,
              vendorCodes,
              estimateNumbers,
              noteType,
              minDifference,
              maxDifference,
              lastUpdatedFrom,
              lastUpdatedTo,
              page.getPageNumber(),
              page.getPageSize());
      if (CollectionUtils.isEmpty(estimateChangeLogDTOs)) {
        return new PaginatedResponse<>(new ArrayList<>(), 0L, page.getPageNumber(), page.getPageSize());
      }
      // Estimates are fetched by id, but convert looks up the returned map by estimate number.
      List<Long> estimateIds =
          estimateChangeLogDTOs.stream()
              .map(EstimateChangeLogDTO::getEstimateId)
              .collect(Collectors.toList());
      Map<String, EstimateLiteDTO> estimateLiteMap = estimateService.getLite(estimateIds);
      // convert returns an empty list when the lite map is empty, so the page can then be empty
      // while the total still holds the count.
      List<SuggestedNoteDTO> suggestedNoteDTOs = convert(estimateLiteMap, estimateChangeLogDTOs);
      return new PaginatedResponse<>(suggestedNoteDTOs, count, page.getPageNumber(), page.getPageSize());
    }
    return new PaginatedResponse<>(new ArrayList<>(), 0L, page.getPageNumber(), page.getPageSize());
  }

  /**
   * Builds one row per change log and takes the billed amount from the estimate's total
   * outstanding amount. The current amount is billed plus difference. For example, outstanding
   * 1000 with difference +150 gives current 1150 and a CREDIT note, while difference -50 gives
   * current 950 and a DEBIT note.
   */
  private List<SuggestedNoteDTO> convert(
      Map<String, EstimateLiteDTO> estimateLiteMap,
      List<EstimateChangeLogDTO> estimateChangeLogDTOs) {
    if (CollectionUtils.isEmpty(estimateChangeLogDTOs) || MapUtils.isEmpty(estimateLiteMap)) {
      return new ArrayList<>(0);
    }
    return estimateChangeLogDTOs.stream()
        .map(
            changeLogDto -> {
              SuggestedNoteDTO suggestedNoteDTO = new SuggestedNoteDTO();
              EstimateLiteDTO estimateLiteDTO = estimateLiteMap.get(changeLogDto.getEstimateNumber());
              suggestedNoteDTO.setEstimateId(changeLogDto.getEstimateId());
              suggestedNoteDTO.setEstimateNumber(changeLogDto.getEstimateNumber());
              suggestedNoteDTO.setExpenseType(changeLogDto.getExpenseType());
              suggestedNoteDTO.setVendorCode(changeLogDto.getVendorCode());
              suggestedNoteDTO.setVendorName(changeLogDto.getVendorName());
              // The atom count is narrowed to int with intValue.
              suggestedNoteDTO.setNumberOfAtoms(changeLogDto.getNumberOfAtoms().intValue());
              suggestedNoteDTO.setBilledAmount(estimateLiteDTO.getTotalOutstandingAmount());
              suggestedNoteDTO.setCurrentAmount(
                  estimateLiteDTO
                      .getTotalOutstandingAmount()
                      .add(changeLogDto.getDifferenceAmount()));
              // Only a strictly positive difference is a CREDIT, so a difference of exactly zero
              // is labelled DEBIT.
              suggestedNoteDTO.setNoteType(
                  changeLogDto.getDifferenceAmount().compareTo(BigDecimal.ZERO) > 0
                      ? NoteType.CREDIT
                      : NoteType.DEBIT);
              suggestedNoteDTO.setDifferenceAmount(changeLogDto.getDifferenceAmount());
              return suggestedNoteDTO;
            })
        .collect(Collectors.toList());
  }

  /**
   * Loads the change components of one estimate and fetches billing data for their distinct
   * component codes in a single remote call. It then merges them into one row per component. With
   * no components it returns an empty list and makes no remote call.
   */
  @Override
  @Transactional
  public List<SuggestedNoteComponentDTO> get(String estimateNumber, ExpenseType expenseType) {
    List<EstimateChangeComponent> changeComponents =
        estimateChangeLogDao.getChangeComponents(estimateNumber);
    // Collected into a set so each component code is requested from the billing service once,
    // however many changes it has.
    Set<String> componentCodes =
        changeComponents.stream()
            .map(EstimateChangeComponent::getComponentCode)
            .collect(Collectors.toSet());
    if (CollectionUtils.isEmpty(componentCodes)) {
      return new ArrayList<>();
    }
    List<InvoicingComponentDTO> componentDTOs =
        expenseBillingClient
            .readComponents(
                cacheFactory.getBearerToken(), expenseType, Lists.newArrayList(componentCodes))
            .getResponse();
    return convert(estimateNumber, expenseType, changeComponents, componentDTOs);
  }

  /**
   * Same flow as the per-estimate read, but components are selected by note number. The note
   * number is passed where convert expects an estimate number, so it ends up in each row's
   * estimateNumber field.
   */
  @Override
  @Transactional
  public List<SuggestedNoteComponentDTO> getNoteLogs(String noteNumber, ExpenseType expenseType) {
    List<EstimateChangeComponent> changeComponents =
        estimateChangeLogDao.getNoteChangeComponents(noteNumber);
    Set<String> componentCodes =
        changeComponents.stream()
            .map(EstimateChangeComponent::getComponentCode)
            .collect(Collectors.toSet());
    if (CollectionUtils.isEmpty(componentCodes)) {
      return new ArrayList<>();
    }
    List<InvoicingComponentDTO> componentDTOs =
        expenseBillingClient
            .readComponents(
                cacheFactory.getBearerToken(), expenseType, Lists.newArrayList(componentCodes))
            .getResponse();
    return convert(noteNumber, expenseType, changeComponents, componentDTOs);
  }

  /**
   * Returns the raw change-component entities for a note, with no billing lookup or aggregation.
   */
  @Override
  @Transactional
  public List<EstimateChangeComponent> getChangeComponentForNote(
      String noteNumber, ExpenseType expenseType) {
    return estimateChangeLogDao.getNoteChangeComponents(noteNumber);
  }

  /**
   * Replays every active change with the given status for one component, in creation order,
   * against the current outstanding amount of each sub-component type. It throws
   * ExpenseInvoicingException when no such change exists. The change details come from the billing
   * service by change-log id. The result is seeded with an empty change list and a zero total so
   * convert can append and add to them.
   */
  @Override
  public ComponentChangeDetailDTO getComponentChangeLogs(
      ExpenseType expenseType, String componentCode, ChangeLogStatus changeLogStatus) {
    List<EstimateChangeComponent> changeComponents =
        estimateChangeComponentRepository
            .findByComponentCodeAndExpenseTypeAndStatusAndIsActiveIsTrue(
                componentCode, expenseType, changeLogStatus);
    if (CollectionUtils.isEmpty(changeComponents)) {
      throw new ExpenseInvoicingException("No Change components exist for component " + componentCode);
    }
    List<EstimateSubComponent> estimateSubComponents =
        estimateService.getSubComponents(expenseType, componentCode);
    List<Long> changeLogIds =
        changeComponents.stream()
            .map(EstimateChangeComponent::getComponentChangeLogId)
            .collect(Collectors.toList());
    List<ChangeLogDTO> changeLogDTOs =
        expenseBillingClient
            .getChangeLogsById(cacheFactory.getBearerToken(), changeLogIds)
            .getResponse();
    ComponentChangeDetailDTO dto = new ComponentChangeDetailDTO();
    dto.setComponentCode(componentCode);
    dto.setExpenseType(expenseType);
    dto.setChanges(new ArrayList<>());
    dto.setChangeAmount(BigDecimal.ZERO);
    return convert(dto, changeLogDTOs, estimateSubComponents);
  }

  /**
   * Bulk variant over several component codes. It returns the entities as stored, with no remote
   * enrichment.
   */
  @Override
  public List<EstimateChangeComponent> getChangeComponents(
      ExpenseType expenseType, List<String> componentCodes, ChangeLogStatus status) {
    return estimateChangeComponentRepository
        .findByComponentCodeInAndExpenseTypeAndStatusAndIsActiveIsTrue(
            componentCodes, expenseType, status);
  }

  @Override
  public void save(EstimateChangeLog estimateChangeLog) {
    estimateChangeLogRepository.save(estimateChangeLog);
  }

  @Override
  public void save(List<EstimateChangeComponent> changeComponents) {
    estimateChangeComponentRepository.saveAll(changeComponents);
  }

  /**
   * Returns the active aggregate for an estimate, or null when none exists; handleChangeLogs
   * relies on that null to decide whether to create one.
   */
  @Override
  public EstimateChangeLog getChangeLog(String estimateNumber) {
    return estimateChangeLogRepository.findByEstimateNumberAndIsActiveIsTrue(estimateNumber);
  }

  /**
   * Same replay as the status-taking overload, but the status is fixed to CREATED, so only changes
   * not yet consumed by a note are shown.
   */
  @Override
  public ComponentChangeDetailDTO getComponentChangeLogs(
      ExpenseType expenseType, String componentCode) {
    List<EstimateChangeComponent> changeComponents =
        estimateChangeComponentRepository
            .findByComponentCodeAndExpenseTypeAndStatusAndIsActiveIsTrue(
                componentCode, expenseType, ChangeLogStatus.CREATED);
    if (CollectionUtils.isEmpty(changeComponents)) {
      throw new ExpenseInvoicingException("No Change components exist for component " + componentCode);
    }
    List<EstimateSubComponent> estimateSubComponents =
        estimateService.getSubComponents(expenseType, componentCode);
    List<Long> changeLogIds =
        changeComponents.stream()
            .map(EstimateChangeComponent::getComponentChangeLogId)
            .collect(Collectors.toList());
    List<ChangeLogDTO> changeLogDTOs =
        expenseBillingClient
            .getChangeLogsById(cacheFactory.getBearerToken(), changeLogIds)
            .getResponse();
    ComponentChangeDetailDTO dto = new ComponentChangeDetailDTO();
    dto.setComponentCode(componentCode);
    dto.setExpenseType(expenseType);
    dto.setChanges(new ArrayList<>());
    dto.setChangeAmount(BigDecimal.ZERO);
    return convert(dto, changeLogDTOs, estimateSubComponents);
  }

  /**
   * Starts each charge type at its sub-component outstanding amount, then applies the changes
   * oldest first. Each change's charge lines then show the value before and after it. For example,
   * a type outstanding at 100 with changes +20 then -5 yields 100 to 120, then 120 to 115, and the
   * total change amount is 15.
   */
  private ComponentChangeDetailDTO convert(
      ComponentChangeDetailDTO dto,
      List<ChangeLogDTO> changeLogDTOs,
      List<EstimateSubComponent> subComponents) {

    // Collectors.toMap throws IllegalStateException if two sub-components share a type, and a null
    // outstanding amount also fails during collection.
    Map<String, BigDecimal> subComponentChargeMap =
        subComponents.stream()
            .collect(
                Collectors.toMap(
                    EstimateSubComponent::getType, EstimateSubComponent::getOutstandingAmount));
    // Sorting must happen before the loop because updateChargeDifference carries each new charge
    // into the map for the next change. The sort is in place, so the list from the client must be
    // modifiable.
    changeLogDTOs.sort(Comparator.comparing(ChangeLogDTO::getCreatedAt));
    for (ChangeLogDTO changeLogDTO : changeLogDTOs) {
      ComponentChangeDetailDTO.ChangeDetailDTO changeDetailDTO =
          new ComponentChangeDetailDTO.ChangeDetailDTO();
      changeDetailDTO.setDifference(changeLogDTO.getChangeAmount());
      changeDetailDTO.setNoteType(NoteType.getNoteType(changeDetailDTO.getDifference()));
      changeDetailDTO.setUpdateTimestamp(changeLogDTO.getCreatedAt());
      changeDetailDTO.setChargeDifferences(new ArrayList<>());
      updateChargeDifference(
          changeDetailDTO, changeLogDTO.getChangeLogComponentDTOS(), subComponentChargeMap);
      dto.getChanges().add(changeDetailDTO);
      // Running sum of all change amounts, independent of how they split across charge types.
      dto.setChangeAmount(dto.getChangeAmount().add(changeLogDTO.getChangeAmount()));
    }
    return dto;
  }

  /**
   * Builds a CSV of suggested notes with the same filters and row conversion as the paginated
   * listing. The header row is always written, so a zero count or an empty result yields a
   * header-only file.
   */
  @Override
  @Transactional
  public FileDTO download(
      ExpenseType expenseType,
      List<String> vendorCodes,
      List<String> estimateNumbers,
      NoteType noteType,
      BigDecimal minDifference,
      BigDecimal maxDifference,
      Long lastUpdatedFrom,
      Long lastUpdatedTo) {
    Long count =
        estimateChangeLogDao.countSuggestedNotes(
            expenseType,
            vendorCodes,
            estimateNumbers,
            noteType,
            minDifference,
            maxDifference,
            lastUpdatedFrom,
            lastUpdatedTo);
    // Ten header columns, in the same order as the values appended for each row below.
    StringBuilder download = new StringBuilder();
    download.append("ESTIMATE ID").append(",");
    download.append("ESTIMATE NUMBER").append(",");
    download.append("EXPENSE TYPE").append(",");
    download.append("VENDOR CODE").append(",");
    download.append("VENDOR NAME").append(",");
    download.append("NUMBER OF ATOMS").append(",");
    download.append("BILLED AMOUNT").append(",");
    download.append("CURRENT AMOUNT").append(",");
    download.append("NOTE TYPE").append(",");
    download.append("DIFFERENCE AMOUNT").append("\n");

    FileDTO fileDTO = new FileDTO();
    fileDTO.setFileName("provisional-notes.csv");
    fileDTO.setContentType("application/csv");
    if (count != null && count != 0L) {
      // Calls the shared row query with 0 for both page number and page size instead of a
      // caller-supplied page, so how many rows the export holds depends on how the DAO treats
      // those zeros.
      List<EstimateChangeLogDTO> estimateChangeLogDTOs =
          estimateChangeLogDao.getChangeLogs(
              expenseType,
              vendorCodes,
              estimateNumbers,
              noteType,
              minDifference,
              maxDifference,
              lastUpdatedFrom,
              lastUpdatedTo,
              0,
              0);
      if (CollectionUtils.isEmpty(estimateChangeLogDTOs)) {
        fileDTO.setContent(download.toString().getBytes());
        return fileDTO;
      }

      List<Long> estimateIds =
          estimateChangeLogDTOs.stream()
              .map(EstimateChangeLogDTO::getEstimateId)
              .collect(Collectors.toList());
      Map<String, EstimateLiteDTO> estimateLiteMap = estimateService.getLite(estimateIds);
      List<SuggestedNoteDTO> suggestedNoteDTOs = convert(estimateLiteMap, estimateChangeLogDTOs);

      // Text fields pass through escapeCsv. Amounts use toPlainString so a BigDecimal such as 1E+3
      // is written as 1000, not in exponent notation. The atom count is an int and is appended
      // unescaped.
      suggestedNoteDTOs.forEach(
          suggestedNoteDTO -> {
            download.append(StringUtils.escapeCsv(suggestedNoteDTO.getEstimateId().toString())).append(",");
            download.append(StringUtils.escapeCsv(suggestedNoteDTO.getEstimateNumber())).append(",");
            download.append(StringUtils.escapeCsv(suggestedNoteDTO.getExpenseType().getName())).append(",");
            download.append(StringUtils.escapeCsv(suggestedNoteDTO.getVendorCode())).append(",");
            download.append(StringUtils.escapeCsv(suggestedNoteDTO.getVendorName())).append(",");
            download.append(suggestedNoteDTO.getNumberOfAtoms()).append(",");
            download.append(StringUtils.escapeCsv(suggestedNoteDTO.getBilledAmount().toPlainString())).append(",");
            download.append(StringUtils.escapeCsv(suggestedNoteDTO.getCurrentAmount().toPlainString())).append(",");
            download.append(StringUtils.escapeCsv(suggestedNoteDTO.getNoteType().getStr())).append(",");
            download
              .append(StringUtils.escapeCsv(suggestedNoteDTO.getDifferenceAmount().toPlainString()))
              .append("\n");
          });
      // String.getBytes with no argument encodes with the platform default charset.
      fileDTO.setContent(download.toString().getBytes());
      return fileDTO;
    }
    fileDTO.setContent(download.toString().getBytes());
    return fileDTO;
  }

  /**
   * Returns a note's consumed changes to the queue. Each active CONSUMED component for the note
   * goes back to CREATED, the aggregate's unconsumed count rises by the number of components, and
   * their amounts are added back onto the aggregate difference. For example, amounts 30 and -10 on
   * an aggregate holding 1 unconsumed and difference 5 give 3 and 25. It expects an active
   * aggregate to exist for the estimate.
   */
  @Override
  public void resetComponents(String noteNumber, String estimateNumber) {
    List<EstimateChangeComponent> estimateChangeComponentList =
        estimateChangeComponentRepository.findByNoteNumberAndStatusAndIsActiveIsTrue(
            noteNumber, ChangeLogStatus.CONSUMED);
    // With nothing consumed under this note, only a warning is logged and no aggregate is loaded
    // or changed.
    if (CollectionUtils.isEmpty(estimateChangeComponentList)) {
      log.warn("No component to change {}", noteNumber);
      return;
    }
    EstimateChangeLog estimateChangeLog =
        estimateChangeLogRepository.findByEstimateNumberAndIsActiveIsTrue(estimateNumber);
    estimateChangeLog.setUnconsumedLogs(
        estimateChangeLog.getUnconsumedLogs() + estimateChangeComponentList.size());
    estimateChangeComponentList.forEach(
        estimateChangeComponent -> {
          estimateChangeComponent.setStatus(ChangeLogStatus.CREATED);
          estimateChangeLog.setDifferenceAmount(
              estimateChangeLog.getDifferenceAmount().add(estimateChangeComponent.getAmount()));
        });
    estimateChangeLogRepository.save(estimateChangeLog);
    estimateChangeComponentRepository.saveAll(estimateChangeComponentList);
  }

  /**
   * For each charge line, a charge type absent from the map starts at zero. The line records the
   * old charge and old plus change as the new charge, and writes the new charge back into the
   * shared map. For example, an unknown type with change 7 records 0 to 7, and a later change of 3
   * on it records 7 to 10.
   */
  private void updateChargeDifference(
      ComponentChangeDetailDTO.ChangeDetailDTO changeDetailDTO,
      List<ChangeLogComponentDTO> changeLogComponentDTOs,
      Map<String, BigDecimal> subComponentChargeMap) {
    changeLogComponentDTOs.forEach(
        changeLogComponent -> {
          if (!subComponentChargeMap.containsKey(changeLogComponent.getChargeType())) {
            subComponentChargeMap.put(changeLogComponent.getChargeType(), BigDecimal.ZERO);
          }
          BigDecimal oldCharge = subComponentChargeMap.get(changeLogComponent.getChargeType());
          ComponentChangeDetailDTO.ChargeDifference chargeDifference =
              new ComponentChangeDetailDTO.ChargeDifference();
          chargeDifference.setChargeType(changeLogComponent.getChargeType());
          chargeDifference.setOldCharge(oldCharge);
          chargeDifference.setNewCharge(oldCharge.add(changeLogComponent.getChangeAmount()));
          subComponentChargeMap.put(
              changeLogComponent.getChargeType(), chargeDifference.getNewCharge());
          changeDetailDTO.getChargeDifferences().add(chargeDifference);
        });
  }

  /**
   * Folds change components into one row per component code, taking billing data matched from book
   * code to component code. Differences are summed, the note type is re-derived from the sum,
   * billed is pre-tax minus the sum, and the timestamp is the latest seen. For example, pre-tax
   * 500 with changes +30 and +20 gives difference 50 and billed 450.
   */
  private List<SuggestedNoteComponentDTO> convert(
      String estimateNumber,
      ExpenseType expenseType,
      List<EstimateChangeComponent> changeComponents,
      List<InvoicingComponentDTO> invoicingComponents) {
    // Collectors.toMap throws IllegalStateException if the billing service returns two components
    // with the same book code.
    Map<String, InvoicingComponentDTO> invoicingComponentMap =
        invoicingComponents.stream()
            .collect(Collectors.toMap(InvoicingComponentDTO::getBookCode, Function.identity()));
    Map<String, SuggestedNoteComponentDTO> componentDTOMap = new HashMap<>();
    changeComponents.forEach(
        comp -> {
          SuggestedNoteComponentDTO noteComponentDTO = null;
          InvoicingComponentDTO invoicingComponentDTO =
              invoicingComponentMap.get(comp.getComponentCode());
          // The first change for a code builds the row and later changes update that same
          // instance, so the summed fields accumulate across every change of a code.
          if (componentDTOMap.containsKey(comp.getComponentCode())) {
            noteComponentDTO = componentDTOMap.get(comp.getComponentCode());
          } else {
            noteComponentDTO =
                buildComponentDTO(estimateNumber, expenseType, invoicingComponentDTO, comp);
          }
          noteComponentDTO.setDifferenceAmount(
              noteComponentDTO.getDifferenceAmount().add(comp.getAmount()));
          noteComponentDTO.setNoteType(
              NoteType.getNoteType(noteComponentDTO.getDifferenceAmount()));
          noteComponentDTO.setBilledAmount(
              invoicingComponentDTO.getPreTaxAmount().subtract(noteComponentDTO.getDifferenceAmount()));
          noteComponentDTO.setCreatedTimestamp(
              Math.max(noteComponentDTO.getCreatedTimestamp(), comp.getCreatedTimestamp()));
          componentDTOMap.put(noteComponentDTO.getComponentCode(), noteComponentDTO);
        });
    // Row order follows HashMap iteration and is not tied to the order of the input components.
    return Lists.newArrayList(componentDTOMap.values());
  }

  /**
   * Seeds a row from billing data, taking the current amount from the pre-tax amount. The
   * difference starts at zero so that convert can add the first change's amount just like later
   * ones. The timestamp comes from the first change seen for the code.
   */
  private SuggestedNoteComponentDTO buildComponentDTO(
      String estimateNumber,
      ExpenseType expenseType,
      InvoicingComponentDTO invoicingComponentDTO,
      EstimateChangeComponent changeComponent) {
    SuggestedNoteComponentDTO componentDTO = new SuggestedNoteComponentDTO();

    componentDTO.setEstimateNumber(estimateNumber);
    componentDTO.setExpenseType(expenseType);
    componentDTO.setComponentCode(changeComponent.getComponentCode());
    componentDTO.setOuCode(invoicingComponentDTO.getOuCode());
    componentDTO.setOuName(invoicingComponentDTO.getOuName());
    componentDTO.setRentDate(invoicingComponentDTO.getRentDate());
    componentDTO.setCurrentAmount(invoicingComponentDTO.getPreTaxAmount());
    componentDTO.setDifferenceAmount(BigDecimal.ZERO);
    componentDTO.setCreatedTimestamp(changeComponent.getCreatedTimestamp());
    return componentDTO;
  }

  /**
   * Records one incoming change for an estimate. It creates and stores an empty aggregate if the
   * estimate has no active one. It then adds a CREATED component row linked to that aggregate by
   * id, and adds one to the unconsumed count and the change amount to the difference. For example,
   * a first change of 40 leaves the aggregate at 1 unconsumed with difference 40.
   */
  @Override
  @Transactional
  public void handleChangeLogs(ChangeLogLiteDTO changeLogLiteDTO, Estimate estimate) {
    EstimateChangeLog estimateChangeLog =
        estimateChangeLogRepository.findByEstimateNumberAndIsActiveIsTrue(estimate.getEstimateNumber());
    if (estimateChangeLog == null) {
      estimateChangeLog = new EstimateChangeLog();
      estimateChangeLog.setEstimateId(estimate.getId());
      estimateChangeLog.setEstimateNumber(estimate.getEstimateNumber());
      estimateChangeLog.setUnconsumedLogs(0);
      estimateChangeLog.setDifferenceAmount(BigDecimal.ZERO);
      // The aggregate is saved up front and the returned instance is kept so getId below yields
      // the stored id that links the new component to it.
      estimateChangeLog = estimateChangeLogRepository.save(estimateChangeLog);
    }

    EstimateChangeComponent changeComponent = new EstimateChangeComponent();
    changeComponent.setEstimateChangeLogId(estimateChangeLog.getId());
    changeComponent.setComponentCode(changeLogLiteDTO.getBookCode());
    changeComponent.setProvisionCode(changeLogLiteDTO.getProvisionCode());
    changeComponent.setExpenseType(estimate.getExpenseType());
    changeComponent.setStatus(ChangeLogStatus.CREATED);
    changeComponent.setComponentChangeLogId(changeLogLiteDTO.getChangeLogId());
    changeComponent.setAmount(changeLogLiteDTO.getChangeAmount());

    // These counters must move together with the component rows, since resetComponents later adds
    // amounts and counts back onto the same fields.
    estimateChangeLog.setUnconsumedLogs(estimateChangeLog.getUnconsumedLogs() + 1);
    estimateChangeLog.setDifferenceAmount(
        estimateChangeLog.getDifferenceAmount().add(changeLogLiteDTO.getChangeAmount()));
    estimateChangeLogRepository.save(estimateChangeLog);
    estimateChangeComponentRepository.save(changeComponent);
  }

  /**
   * Delegates directly to the DAO's provision-amount query for the expense type up to the given
   * end time.
   */
  @Transactional
  @Override
  public List<ProvisionSummaryDTO> getProvisionSummary(ExpenseType expenseType, Long endTime) {
    return estimateChangeLogDao.getProvisionAmount(expenseType, endTime);
  }
}
