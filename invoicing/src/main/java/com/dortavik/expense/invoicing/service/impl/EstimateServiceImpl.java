/*
 * Creates, lists, approves and rejects expense estimates built from unbilled components held by
 * the expense billing service, and runs auto invoicing. Creation fetches components while moving
 * them to billing in progress, groups them by company and vendor address, and prices each group
 * with GST from the expense tax mapping. It then persists estimate, component and sub-component
 * rows and schedules PDF and annexure tasks; if the transaction rolls back, a listener releases
 * the components. Status changes record ledger entries and may advance automatically according to
 * vendor settings. Auto invoicing collects component codes into a stored request, publishes it to
 * Kafka and later builds estimates per billing period.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.dortavik.compass.vendorcontractapi.dto.bp.BPContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.fauji.FaujiContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.manpower.ManpowerContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractCommercialDTO;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rp.RPContractDTO;
import com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.ExpenseBillingClient;
import com.dortavik.expense.invoicing.client.VCMSClient;
import com.dortavik.expense.invoicing.client.VMSClient;
import com.dortavik.expense.invoicing.dao.mysql.EstimateDao;
import com.dortavik.expense.invoicing.dto.EstimateComponentCountDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentSummaryDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentWrapper;
import com.dortavik.expense.invoicing.dto.EstimateDTO;
import com.dortavik.expense.invoicing.dto.EstimateFallbackPayload;
import com.dortavik.expense.invoicing.dto.EstimateLiteDTO;
import com.dortavik.expense.invoicing.dto.EstimateReportDTO;
import com.dortavik.expense.invoicing.dto.EstimateRequestDTO;
import com.dortavik.expense.invoicing.dto.EstimateSubComponentDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.dto.auto.AutoInvoiceSegregateDTO;
import com.dortavik.expense.invoicing.entity.mongo.AutoInvoiceRequest;
import com.dortavik.expense.invoicing.entity.mongo.EstimateVendorKey;
import com.dortavik.expense.invoicing.entity.mongo.ExpenseTaxMapping;
import com.dortavik.expense.invoicing.entity.mongo.ExpenseTaxMapping.SubExpenseTaxMapping;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateComponent;
import com.dortavik.expense.invoicing.entity.mysql.EstimateMatching;
import com.dortavik.expense.invoicing.entity.mysql.EstimateStateApproval;
import com.dortavik.expense.invoicing.entity.mysql.EstimateSubComponent;
import com.dortavik.expense.invoicing.entity.mysql.EstimateUrl;
import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateDetail;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEstimateEntity;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.entity.mysql.notes.NoteComponent;
import com.dortavik.expense.invoicing.entity.mysql.notes.NoteSubComponent;
import com.dortavik.expense.invoicing.enums.AutoInvoiceRequestStatus;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;
import com.dortavik.expense.invoicing.enums.EstimateMatchingStatus;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.InvoiceType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.expense.invoicing.event.consumer.handler.AutoInvoicingHandler;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mongo.AutoInvoiceRequestRepository;
import com.dortavik.expense.invoicing.repository.mongo.ExpenseTaxMappingRepository;
import com.dortavik.expense.invoicing.repository.mysql.EstimateComponentRepository;
import com.dortavik.expense.invoicing.repository.mysql.EstimateRepository;
import com.dortavik.expense.invoicing.repository.mysql.EstimateSubComponentRepository;
import com.dortavik.expense.invoicing.service.EstimateComponentService;
import com.dortavik.expense.invoicing.service.EstimateFallbackService;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.EstimateStateService;
import com.dortavik.expense.invoicing.service.EstimateUrlService;
import com.dortavik.expense.invoicing.service.EstimateVendorKeyService;
import com.dortavik.expense.invoicing.service.GSTService;
import com.dortavik.expense.invoicing.service.ManualEstimateHelperService;
import com.dortavik.expense.invoicing.service.MatchingService;
import com.dortavik.expense.invoicing.service.SequenceService;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.service.VmsClientService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.expense.invoicing.utils.Constants;
import com.dortavik.expense.invoicing.utils.RoleUtils;
import com.dortavik.finance.concurrent.ContextAwareExecutor;
import com.dortavik.finance.concurrent.ContextAwareExecutorFactory;
import com.dortavik.finance.config.ThreadPoolConfig;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.meta.dtos.GstDetailsDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.vms.dtos.AddressDTO;
import com.dortavik.vms.dtos.PaymentDetailDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.SiteExpenseDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.BillingCycle;
import com.dortavik.vms.enums.ExpenseType;

import io.micrometer.core.instrument.MeterRegistry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.PageRequest;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.concurrent.ListenableFuture;

@Service
public class EstimateServiceImpl implements EstimateService {

  private static final Logger log = LoggerFactory.getLogger(EstimateServiceImpl.class);

  /**
   * Estimate numbers end in the sequence value left-padded with '0' to this width; leftPad leaves
   * longer values as they are and never cuts them.
   */
  private static final int ESTIMATE_NUMBER_SIZE = 8;
  private static final char ESTIMATE_NUMBER_PAD_CHAR = '0';
  private static final String ESTIMATE_NUMBER_PREFIX = "ES";

  /**
   * Put in front of the vendor's text when a vendor rejects, and the result is stored as the
   * estimate remarks.
   */
  private static final String VENDOR_REJECTION_REASON_PREFIX = "Vendor rejection reason : ";

  @Value("${vendor.approval.base.url}")
  private String vendorApprovalBaseUrl;

  @Autowired
  private ApplicationEventPublisher applicationEventPublisher;
  @Autowired
  private ICacheFactory cacheFactory;
  @Autowired
  private ExpenseBillingClient expenseBillingClient;
  @Autowired
  private VMSClient vmsClient;
  @Autowired
  private ExpenseTaxMappingRepository expenseTaxMappingRepository;
  @Autowired
  private EstimateDao estimateDao;
  @Autowired
  private EstimateRepository estimateRepository;
  @Autowired
  private VmsClientService vmsClientService;
  @Autowired
  private EstimateComponentRepository estimateComponentRepository;
  @Autowired
  private EstimateSubComponentRepository estimateSubComponentRepository;
  @Autowired
  private SequenceService sequenceService;
  @Autowired
  private GSTService gstService;
  @Autowired
  private EntityApprovalService entityApprovalService;
  @Autowired
  private EstimateComponentService estimateComponentService;
  @Autowired
  private EstimateUrlService estimateUrlService;
  @Autowired
  private EstimateStateService estimateStateService;
  @Autowired
  private NotificationService notificationService;
  @Autowired
  private ContextAwareExecutorFactory executorFactory;
  @Autowired
  private EstimateVendorKeyService estimateVendorKeyService;
  @Autowired
  private VCMSClient vcmsClient;
  @Autowired
  private ScheduleTaskService scheduleTaskService;
  @Autowired
  private StateCacheService stateCacheService;
  @Autowired
  private MatchingService matchingService;
  @Autowired
  private EstimateFallbackService estimateFallbackService;
  @Autowired
  private ManualEstimateHelperService manualEstimateHelperService;
  /**
   * Built in init rather than injected; it runs the AsyncNotificationSender jobs that
   * sendPendingNotifications submits.
   */
  private ContextAwareExecutor asyncNotificationExecutor;
  @Autowired
  private AutoInvoiceRequestRepository invoiceRequestRepository;
  @Autowired
  private KafkaTemplate kafkaTemplate;
  @Autowired
  private ObjectMapper objectMapper;
  /**
   * Static gauge holders assigned in init, so they stay null until this bean is initialised and
   * are shared by every instance. This one holds the duration of the last triggerAutoInvoicing run
   * in milliseconds.
   */
  public static AtomicLong autoInvoicingRuntime;
  /**
   * Reset to zero at the start of each triggerAutoInvoicing run and raised by one for each request
   * whose marking or publishing fails.
   */
  public static AtomicLong autoInvoicingFailedCount;
  /**
   * Kafka topic that publishForConsumption writes auto invoice requests to.
   */
  @Value("${auto.invoicing.topic}")
  private String autoInvoicingTopic;
  @Autowired
  private MeterRegistry meterRegistry;

  /**
   * Creates the notification executor and registers both auto invoicing gauges. Micrometer's gauge
   * call returns the AtomicLong it watches, so later set calls on these fields show up in the
   * metrics.
   */
  @PostConstruct
  public void init() {
    asyncNotificationExecutor =
        executorFactory.getExecutor("AsyncNotificationSender", new ThreadPoolConfig(3, 3, 200L, 100));

    autoInvoicingRuntime =
        meterRegistry.gauge("expense.invoicing.auto.runtime", new AtomicLong(0L));
    autoInvoicingFailedCount =
        meterRegistry.gauge("expense.invoicing.auto.failed.count", new AtomicLong(0L));
  }

  @Override
  public Integer getEstimateCount(ExpenseType expenseType, EstimateRequestDTO estimateRequestDTO) {
    validateCreatePayload(estimateRequestDTO);
    List<EstimateComponentDTO> estimateComponentDTOs =
        fetchUnbilledComponents(expenseType, estimateRequestDTO, false, null, false, null);
    Map<MultiKey, List<EstimateComponentDTO>> estimateComponentDTOMap =
        createEstimateComponentMap(estimateComponentDTOs);
    return estimateComponentDTOMap.size();
  }

  @Override
  @Transactional
  public List<EstimateDTO> create(ExpenseType expenseType, EstimateRequestDTO estimateRequestDTO) {
    validateCreatePayload(estimateRequestDTO);
    List<EstimateComponentDTO> estimateComponentDTOsAll =
        fetchUnbilledComponents(expenseType, estimateRequestDTO, true,
            BookStatus.BILLING_IN_PROGRESS, true, true);
    return doCreateEstimate(expenseType, estimateRequestDTO, estimateComponentDTOsAll);
  }

  @Transactional
  @Override
  public void createAutoEstimate(AutoInvoiceRequest request) {
    // The request is reloaded by id so the latest stored status and codes are used, not the copy
    // that was passed in.
    request = invoiceRequestRepository.findById(request.getId()).orElse(null);
    // A missing request, or one with no component codes, is treated as an error rather than
    // skipped.
    if (request == null || CollectionUtils.isEmpty(request.getComponentCodes())) {
      log.error("auto invoicing request does not exist, request- {}", request);
      throw new ExpenseInvoicingException(String.format("auto invoicing request does not exist, request- %s", request));
    }
    // A request already marked SUCCESS returns at once, so handling the same request twice creates
    // no duplicate estimates.
    if (AutoInvoiceRequestStatus.SUCCESS.equals(request.getStatus())) {
      return;
    }
    EstimateRequestDTO estimateRequestDTO = new EstimateRequestDTO();
    estimateRequestDTO.setComponentCodes(request.getComponentCodes());
    // Unlike create, codes are fetched in chunks of 250 and no status or flag change is requested
    // at this point.
    List<EstimateComponentDTO> estimateComponentDTOsAll =
            fetchUnbilledComponentsAuto(estimateRequestDTO, request.getExpenseType());

    // in case of auto estimate we have to segregate the components according
    // to the billing cycle of the vendor
    List<AutoInvoiceSegregateDTO> dtoList = segregateByPeriod(request, estimateComponentDTOsAll, estimateRequestDTO);

    // Each period group gets its own doCreateEstimate call, which may split it further by address
    // pair.
    for (AutoInvoiceSegregateDTO dto : dtoList) {
      doCreateEstimate(request.getExpenseType(), dto.getEstimateRequestDTO(), dto.getEstimateComponentDTOsAll());
    }
    log.info("created auto estimate for request vendor-code: {}, expense: {}", request.getVendorCode(),
            request.getExpenseType());
    // Reached only when every period group was created without an exception.
    request.setStatus(AutoInvoiceRequestStatus.SUCCESS);
    request.setProcessedAt(DateTime.now().getMillis());
    invoiceRequestRepository.save(request);
  }

  /**
   * Segregates the components based on the billing cycle, grouping components of the same
   * billing period so that one aggregated estimate is created per period.
   * @param request auto invoice request
   * @param estimateComponentDTOsAll fetched estimate components from billing
   * @return a DTO list with keys for the components wrt billing cycle
   */
  private List<AutoInvoiceSegregateDTO> segregateByPeriod(AutoInvoiceRequest request, List<EstimateComponentDTO> estimateComponentDTOsAll,
                                                          EstimateRequestDTO estimateRequestDTO) {
    List<AutoInvoiceSegregateDTO> dtoList = new ArrayList<>();
    // Only an explicit FALSE skips splitting; a null periodSegregation goes on to period grouping.
    // Without splitting, the whole fetched list and the original request DTO form a single group.
    if (Boolean.FALSE.equals(request.getPeriodSegregation())) {
      dtoList.add(AutoInvoiceSegregateDTO.builder()
              .estimateComponentDTOsAll(estimateComponentDTOsAll)
              .estimateRequestDTO(estimateRequestDTO).build());
      return dtoList;
    }
    Map<Integer, List<EstimateComponentDTO>> idVsComponent = new HashMap<>();
    // Base instant from which periods are counted, derived from the billing cycle, relative
    // trigger cycle and cycle day in IST. Every component's group id is its offset from this
    // instant.
    DateTime billingCycleDayTimestamp = new DateTime(CommonUtils.timestampFilterByBillingCycle(request.getBillingCycle(),
            request.getRelativeTriggerCycle(), request.getBillingCycleDay(), Constants.IST));
    // Components with the same period offset share a list. Example with MONTHLY: components one
    // and a half months and one month and ten days after the base both map to id 1 and end up in
    // the same estimate.
    estimateComponentDTOsAll.forEach(dto ->
            idVsComponent.computeIfAbsent(
                    getMapId(dto, billingCycleDayTimestamp, request.getBillingCycle()), v -> new ArrayList<>())
                    .add(dto));
    // Each group gets a fresh request DTO holding only its own codes, so estimate creation sees
    // just that period. HashMap iteration means groups are not handled in period order.
    for (Map.Entry<Integer, List<EstimateComponentDTO>> entry : idVsComponent.entrySet()) {
      dtoList.add(AutoInvoiceSegregateDTO.builder()
              .estimateRequestDTO(new EstimateRequestDTO(
                      entry.getValue().stream().map(EstimateComponentDTO::getComponentCode).collect(Collectors.toList())))
              .estimateComponentDTOsAll(entry.getValue()).build());
    }
    log.info("segregation successful for auto estimate request, vendor-code: {}, expense-type: {}",
            request.getVendorCode(), request.getExpenseType());
    return dtoList;
  }

  /**
   * Computes the map id for the estimate component wrt the billing cycle
   * @param estimateComponentDTO component
   * @param billingCycleDayTimestamp billing cycle day set for the vendor
   * @param cycle billing cycle
   * @return returns the map id
   */
  private int getMapId(EstimateComponentDTO estimateComponentDTO, DateTime billingCycleDayTimestamp, BillingCycle cycle) {
    // Returns the whole number of cycles between the base instant and the component date: Joda's
    // month, week and day counts, or the fortnight helper with a half-month period chosen from the
    // base day of month. Example WEEKLY: a component 17 days after the base gives 2. Cycle values
    // not listed return -1, which puts all such components in one group, and a null cycle makes
    // the switch throw NullPointerException.
    DateTime d2 = estimateComponentDTO.getComponentDate();
    switch (cycle) {
      case MONTHLY:
        return Months.monthsBetween(billingCycleDayTimestamp, d2).getMonths();
      case FORTNIGHTLY:
        CommonUtils.FortNightUtils.FortNightPeriod period = CommonUtils.FortNightUtils.FortNightPeriod
                .computeFortNightPeriod(billingCycleDayTimestamp.getDayOfMonth());
        return CommonUtils.FortNightUtils.fortNightBetween(billingCycleDayTimestamp,
                estimateComponentDTO.getComponentDate(), period);
      case WEEKLY:
        return Weeks.weeksBetween(billingCycleDayTimestamp, d2).getWeeks();
      case DAILY:
        return Days.daysBetween(billingCycleDayTimestamp, d2).getDays();
    }
    return -1;
  }

  /**
   * Branching function which calls the components segregated by the billing cycle
   * to create the respective count of corresponding aggregated estimates
   * @param expenseType type of expense
   * @param estimateRequestDTO component codes
   * @param estimateComponentDTOsAll component data fetched from the billing
   * @return a list of estimates created
   */
  private List<EstimateDTO> doCreateEstimate(ExpenseType expenseType, EstimateRequestDTO estimateRequestDTO,
                                             List<EstimateComponentDTO> estimateComponentDTOsAll) {
    // The fallback payload lists every code in this call and is published before any check. If
    // anything later throws and the surrounding transaction rolls back, the after-rollback
    // listener can then return exactly these components to READY_FOR_BILLING.
    List<String> componentCodesAll =
            estimateComponentDTOsAll.stream().map(EstimateComponentDTO::getComponentCode).collect(Collectors.toList());
    EstimateFallbackPayload estimateFallbackPayload =
            new EstimateFallbackPayload(componentCodesAll, expenseType.name());
    applicationEventPublisher.publishEvent(estimateFallbackPayload);
    // Billing addresses are validated for all distinct vendor address codes before any estimate
    // row is written.
    validateEstimateCreateComponents(estimateComponentDTOsAll, expenseType);
    Map<MultiKey, List<EstimateComponentDTO>> estimateComponentDTOMap =
            createEstimateComponentMap(estimateComponentDTOsAll);
    List<EstimateDTO> estimateDTOs = new ArrayList<>();
    // One estimate per address pair; each call persists its rows and schedules its tasks.
    for (Map.Entry<MultiKey, List<EstimateComponentDTO>> entry : estimateComponentDTOMap
            .entrySet()) {
      List<EstimateComponentDTO> estimateComponentDTOs = entry.getValue();
      EstimateDTO estimateDTO = createEstimateForGroup(estimateComponentDTOs, expenseType,
              estimateRequestDTO);
      estimateDTOs.add(estimateDTO);
    }
    // Clears the billing flag for all components only after every group succeeded. Component
    // status is left as it is, which in create is BILLING_IN_PROGRESS.
    changeStatusAndBillingFlag(estimateComponentDTOsAll, expenseType, false, null, true, false);
    return estimateDTOs;
  }

  private void validateEstimateCreateComponents(
      List<EstimateComponentDTO> estimateComponentDTOsAll, ExpenseType expenseType) {
    vmsClientService.validateInvoicingForBillingAddress(
        estimateComponentDTOsAll.stream().map(EstimateComponentDTO::getVendorAddressCode)
            .collect(Collectors.toSet()),
        expenseType);
  }

  /**
   * Runs only after a transaction that published this payload rolls back. It asks billing to put
   * the components back to READY_FOR_BILLING with the billing flag false. If that call fails, a
   * scheduled fallback task is created to repeat it; if creating the task also fails, the error is
   * only logged.
   */
  @TransactionalEventListener(phase = TransactionPhase.AFTER_ROLLBACK)
  protected void createEstimateFallbackAction(EstimateFallbackPayload estimateFallbackPayload) {
    try {
      ComponentRequestDTO componentRequestDTO =
          ComponentRequestDTO.builder().componentCodes(estimateFallbackPayload.getComponentCodes())
              .changeStatus(true).toStatus(BookStatus.READY_FOR_BILLING).changeBillingFlag(true)
              .toBillingFlag(false).build();
      changeStatusAndBillingFlag(componentRequestDTO,
          ExpenseType.valueOf(estimateFallbackPayload.getExpenseType()));
    } catch (Exception e) {
      // Create Estimate Fallback Task, if any exception occurs
      log.info("Status change failed for payload {}, creating a scheduled task to do same.",
          estimateFallbackPayload.toString());
      ScheduleTask scheduleTask = null;
      try {
        scheduleTask = estimateFallbackService.createEstimateFallbackTask(estimateFallbackPayload);
        log.info("Scheduled task created for fallback payload {} with id {}",
            estimateFallbackPayload.toString(), scheduleTask.getId());
      } catch (Exception ex) {
        // Severe Error. Log and Exit functionality
        log.error("[FATAL] - Failed to create scheduled task on failure of fallback with payload {}",
            estimateFallbackPayload.toString());
      }
    }
  }

  /**
   * Groups by the pair of company address code and vendor address code, and keeps input order
   * within each group. An empty or null input gives an empty map, so no estimates are made.
   */
  private Map<MultiKey, List<EstimateComponentDTO>> createEstimateComponentMap(
      List<EstimateComponentDTO> estimateComponentDTOsAll) {
    Map<MultiKey, List<EstimateComponentDTO>> estimateComponentDTOMap = new HashMap<>();
    if (CollectionUtils.isEmpty(estimateComponentDTOsAll)) {
      return estimateComponentDTOMap;
    }
    for (EstimateComponentDTO estimateComponentDTO : estimateComponentDTOsAll) {
      MultiKey addressGroupKey =
          new MultiKey(estimateComponentDTO.getDortavikAddressCode(),
              estimateComponentDTO.getVendorAddressCode());
      if (estimateComponentDTOMap.containsKey(addressGroupKey)) {
        estimateComponentDTOMap.get(addressGroupKey).add(estimateComponentDTO);
      } else {
        List<EstimateComponentDTO> estimateComponentDTOs = new ArrayList<>();
        estimateComponentDTOs.add(estimateComponentDTO);
        estimateComponentDTOMap.put(addressGroupKey, estimateComponentDTOs);
      }
    }
    return estimateComponentDTOMap;
  }

  private EstimateDTO createEstimateForGroup(List<EstimateComponentDTO> estimateComponentDTOs,
      ExpenseType expenseType, EstimateRequestDTO estimateRequestDTO) {
    // The vendor code of the first component is used for the whole group.
    String vendorCode = estimateComponentDTOs.get(0).getVendorCode();
    Response<VendorDTO> vendorResponse =
        vmsClient.getVendorDetails(cacheFactory.getBearerToken(), vendorCode);
    if (vendorResponse == null || vendorResponse.getResponse() == null
        || vendorResponse.getResponse().getVendorBasicDetails() == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Vendor details not found.");
    }
    VendorDTO vendorDTO = vendorResponse.getResponse();
    // For rent types this is an absolute due date in millis; for the other types it is a credit
    // period.
    Long dueDate = findDueDateForEstimate(expenseType, vendorCode, estimateComponentDTOs);
    VendorSettingDTO vendorSettingDTO = vmsClient
        .getVendorSetting(cacheFactory.getBearerToken(), expenseType, vendorCode).getResponse();
    if (vendorSettingDTO == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Vendor settings not found.");
    }
    // Built once per group and used to look up each charge type's tax rate and display name.
    Map<String, ExpenseTaxMapping.SubExpenseTaxMapping> subExpenseTaxMappingMap =
        createSubExpenseTaxMapping(expenseType);
    EstimateDTO estimateDTO =
        createEstimate(vendorDTO, expenseType, estimateComponentDTOs, subExpenseTaxMappingMap,
            dueDate, vendorSettingDTO, estimateRequestDTO);
    // A vendor notification is queued only if automatic steps already took the new estimate to
    // vendor approval or beyond; the annexure task is always scheduled.
    createVendorNotificationTaskOnCreation(estimateDTO);
    createAnnexureGenerationTask(estimateDTO.getEstimateNumber());
    return estimateDTO;
  }

  /**
   * Reads the latest contract for the distinct non-null contract codes of the group. Rent types
   * return an absolute due date. Other types return the contract's credit period, which
   * createAndPersistEstimateEntity stores as the credit period and approve later adds as days. Any
   * expense type not listed throws.
   */
  private Long findDueDateForEstimate(ExpenseType expenseType, String vendorCode,
      List<EstimateComponentDTO> estimateComponentDTOs) {
    List<String> contractCodes = estimateComponentDTOs.stream()
        .map(EstimateComponentDTO::getContractCode).filter(Objects::nonNull).distinct()
        .collect(Collectors.toList());
    log.info("Fetching due date for expense {} vendor {} contracts {}", expenseType, vendorCode,
        contractCodes);
    switch (expenseType) {
      case OFFICE_RENT:
      case RESIDENTIAL_RENT:
      case EQUIPMENT_RENT:
      case PARKING_RENT:
      case MAINTENANCE_RENT:
        Response<RentContractDTO> rentContractDTOResponse =
            vcmsClient.viewLatestRentContract(cacheFactory.getBearerToken(), expenseType,
                contractCodes);
        if (rentContractDTOResponse == null || rentContractDTOResponse.getResponse() == null) {
          throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
              "Unable to fetch latest active rent contract.");
        }
        RentContractDTO rentContractDTO = rentContractDTOResponse.getResponse();
        RentContractCommercialDTO rentContractCommercialDTO =
            rentContractDTO.getRentContractCommercialDTO();
        if (rentContractCommercialDTO == null) {
          throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
              "Rent contract commercial details not found.");
        }
        // The due month is the month of the latest component, while day, year and time of day come
        // from the current IST clock.
        DateTime maxComponentDate = findMaxComponentDate(estimateComponentDTOs);
        DateTime currentDateTime = DateTime.now().withZone(Constants.IST);
        // Example: with payment day 31 and a current month of 30 days, the day is first set to 30
        // and then the month is moved to the latest component's month.
        DateTime dueDate =
            findDueDate(currentDateTime, rentContractCommercialDTO.getPaymentDay(),
                maxComponentDate.getMonthOfYear());
        return dueDate.getMillis();
      // Fauji, housekeeping and security contracts supply the credit period from their contract
      // profile.
      case FAUJI:
        Response<FaujiContractDTO> faujiContractDTOResponse =
            vcmsClient.viewFaujiLatestContract(cacheFactory.getBearerToken(), expenseType,
                contractCodes);
        if (faujiContractDTOResponse == null || faujiContractDTOResponse.getResponse() == null) {
          throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
              "Unable to fetch latest active fauji contract.");
        }
        FaujiContractDTO faujiContractDTO = faujiContractDTOResponse.getResponse();
        return faujiContractDTO.getFaujiContractProfile().getCreditPeriod();
      case HOUSEKEEPING:
      case SECURITY:
        Response<ManpowerContractDTO> response =
            vcmsClient.viewManpowerLatestContract(cacheFactory.getBearerToken(), expenseType,
                contractCodes);
        if (response == null || response.getResponse() == null) {
          throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
              "Unable to fetch latest active fauji contract.");
        }
        ManpowerContractDTO manpowerContractDTO = response.getResponse();
        return manpowerContractDTO.getManpowerContractProfile().getCreditPeriod();

      case BP:
        return vcmsClient.viewBPLatestContract(cacheFactory.getBearerToken(), expenseType,
            contractCodes).getResponse().getContractProfileDTO().getCreditPeriod();
      case RP:
        return vcmsClient.viewRPLatestContract(cacheFactory.getBearerToken(), expenseType,
                contractCodes).getResponse().getContractProfileDTO().getCreditPeriod();
      // When none of the components carries a contract code, the vendor's latest RLH contract is
      // used instead; its credit period is converted to long.
      case RLH_FEEDER:
        if (CollectionUtils.isEmpty(contractCodes)) {
          log.info("Fetching credit period basis vendor code for {}", vendorCode);
          return vcmsClient
              .viewLatestRlhVendorContract(cacheFactory.getBearerToken(), expenseType,
                  vendorCode)
              .getResponse().getProfileDTO().getCreditPeriod().longValue();
        } else {
          log.info("Fetching credit period basis contracts for {}", contractCodes);
          return vcmsClient
              .viewLatestRlhContract(cacheFactory.getBearerToken(), expenseType,
                  contractCodes)
              .getResponse().getProfileDTO().getCreditPeriod().longValue();
        }
      default:
        throw new ExpenseInvoicingException("Invalid Expense Type " + expenseType);
    }
  }

  /**
   * Tries to set the day and month on the current date. Whenever Joda rejects the combination, the
   * payment day is lowered by one and the step is retried. The loop ends at the first success, or
   * returns null once the day drops below 1. The year is always the current one.
   */
  private DateTime findDueDate(DateTime currentDateTime, int paymentDayInMonth, int dueDateMonth) {
    DateTime dueDate = null;
    while (paymentDayInMonth >= 1) {
      try {
        dueDate =
            currentDateTime
                .withDayOfMonth(
                    Math.min(paymentDayInMonth, currentDateTime.dayOfMonth().getMaximumValue()))
                .withMonthOfYear(dueDateMonth).withZone(Constants.IST);
        break;
      } catch (Exception e) {
        paymentDayInMonth -= 1;
      }
    }
    return dueDate;
  }

  /**
   * Linear scan for the latest component date, where ties keep the earlier entry. The result is
   * moved to IST so its month is read in that zone. An empty list throws BAD_REQUEST.
   */
  private DateTime findMaxComponentDate(List<EstimateComponentDTO> estimateComponentDTOs) {
    if (CollectionUtils.isEmpty(estimateComponentDTOs)) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Empty list of component sent.");
    }
    DateTime maxComponentDate = estimateComponentDTOs.get(0).getComponentDate();
    for (int index = 1; index < estimateComponentDTOs.size(); index++) {
      if (maxComponentDate.getMillis() < estimateComponentDTOs.get(index).getComponentDate()
          .getMillis()) {
        maxComponentDate = estimateComponentDTOs.get(index).getComponentDate();
      }
    }
    return maxComponentDate.withZone(Constants.IST);
  }

  /**
   * Same scan for the earliest date, returned in its original zone; callers use only its millis.
   */
  private DateTime findMinComponentDate(List<EstimateComponentDTO> estimateComponentDTOs) {
    if (CollectionUtils.isEmpty(estimateComponentDTOs)) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Empty list of component sent.");
    }
    DateTime minComponentDate = estimateComponentDTOs.get(0).getComponentDate();
    for (int index = 1; index < estimateComponentDTOs.size(); index++) {
      if (minComponentDate.getMillis() > estimateComponentDTOs.get(index).getComponentDate()
          .getMillis()) {
        minComponentDate = estimateComponentDTOs.get(index).getComponentDate();
      }
    }
    return minComponentDate;
  }

  /**
   * Queues PDF generation for the estimate. The payload is just the estimate number, and the
   * handler is named by its bean string.
   */
  private void createEstimatePdfGenerationTask(String estimateNumber) {
    ScheduleTask scheduleTask = new ScheduleTask();
    scheduleTask.setTaskType(TaskType.EXPENSE_ESTIMATE_PDF_GENERATION);
    scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
    scheduleTask.setHandlerClass("estimatePdfCreationHandler");
    scheduleTask.setPayload(estimateNumber);
    scheduleTaskService.create(scheduleTask);
  }

  /**
   * Queues annexure generation in the same way, under its own task type and handler name.
   */
  private void createAnnexureGenerationTask(String estimateNumber) {
    ScheduleTask scheduleTask = new ScheduleTask();
    scheduleTask.setTaskType(TaskType.EXPENSE_ESTIMATE_ANNEXURE_GENERATION);
    scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
    scheduleTask.setHandlerClass("expenseAnnexureGenerationHandler");
    scheduleTask.setPayload(estimateNumber);
    scheduleTaskService.create(scheduleTask);
  }

  /**
   * Persists one estimate with its components and sub-components and fills in the tax totals. The
   * estimate row is saved first with zero amounts so that components have its id, and each
   * component is saved on its own so that its charges have its id. Amounts are then summed, both
   * lists are saved in bulk, and the estimate is saved last with its totals and any automatic
   * status advance.
   */
  private EstimateDTO createEstimate(VendorDTO vendorDTO, ExpenseType expenseType,
      List<EstimateComponentDTO> estimateComponentDTOs,
      Map<String, SubExpenseTaxMapping> subExpenseTaxMappingMap, Long dueDate,
      VendorSettingDTO vendorSettingDTO, EstimateRequestDTO estimateRequestDTO) {

    if (CollectionUtils.isEmpty(estimateComponentDTOs)) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No unbilled components found to create invoice.");
    }

    String dortavikAddressCode = estimateComponentDTOs.get(0).getDortavikAddressCode();
    String dortavikStateCode = estimateComponentDTOs.get(0).getDortavikStateCode();
    String vendorAddressCode = estimateComponentDTOs.get(0).getVendorAddressCode();
    // The vendor address code must contain a colon, and the site code is the part after the first
    // colon. Example: 'V1:S9' gives 'S9'. A code without a colon throws
    // ArrayIndexOutOfBoundsException.
    String siteCode = vendorAddressCode.split(":")[1];

    // The site is found among the vendor's sites ignoring case; if none matches, creation stops.
    SiteDTO siteDTO = vendorDTO.getSites().stream()
        .filter(siteDTO1 -> siteDTO1.getCode().equalsIgnoreCase(siteCode)).findAny()
        .orElseThrow(() -> new ExpenseInvoicingException("Site not found"));

    Estimate estimate =
        createAndPersistEstimateEntity(estimateComponentDTOs, vendorDTO, expenseType,
            estimateRequestDTO, dueDate, dortavikAddressCode, vendorAddressCode, siteDTO,
            stateCacheService.getStateDetailsByStateIsoCode(dortavikStateCode));

    // The creation ledger entry goes from no state to the initial status. It is recorded under the
    // current user, before any automatic advance.
    EntityAction entityAction = createEntityActionForEstimateCreation(estimate);
    entityApprovalService.recordTransition(entityAction);

    BigDecimal estimateBaseAmount = BigDecimal.ZERO;
    BigDecimal estimateCgstAmount = BigDecimal.ZERO;
    BigDecimal estimateSgstAmount = BigDecimal.ZERO;
    BigDecimal estimateUgstAmount = BigDecimal.ZERO;
    BigDecimal estimateIgstAmount = BigDecimal.ZERO;
    BigDecimal estimateTotalAmount = BigDecimal.ZERO;

    List<EstimateComponent> estimateComponentsToSave = new ArrayList<>();
    List<EstimateSubComponent> estimateSubComponentsToSave = new ArrayList<>();

    // Each component is persisted at once, before its charges are checked, so a later failure
    // relies on the transaction rollback to remove it.
    for (EstimateComponentDTO estimateComponentDTO : estimateComponentDTOs) {
      EstimateComponent estimateComponent =
          createAndPersistEstimateComponentEntity(estimate, estimateComponentDTO);
      // Every component needs at least one charge; a component without charges aborts the whole
      // creation.
      if (CollectionUtils.isEmpty(estimateComponentDTO.getComponentChargeDTOs())) {
        throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "No subcharge components found.");
      }
      BigDecimal estimateComponentBaseAmount = BigDecimal.ZERO;
      for (EstimateComponentDTO.ComponentChargeDTO componentChargeDTO : estimateComponentDTO
          .getComponentChargeDTOs()) {
        EstimateSubComponent estimateSubComponent =
            createEstimateSubComponentEntity(estimateComponent, componentChargeDTO);
        // A charge type missing from the tax mapping aborts creation, even for vendors without
        // GST.
        SubExpenseTaxMapping subExpenseTaxMapping =
            subExpenseTaxMappingMap.get(componentChargeDTO.getType());
        if (subExpenseTaxMapping == null) {
          throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
              "Sub expense tax mapping not found for type[" + componentChargeDTO.getType() + "]");
        }

        BigDecimal cgst = BigDecimal.ZERO;
        BigDecimal sgst = BigDecimal.ZERO;
        BigDecimal ugst = BigDecimal.ZERO;
        BigDecimal igst = BigDecimal.ZERO;

        // Taxes stay zero unless the vendor is GST applicable. Otherwise the GST service splits
        // the mapped rate into CGST, SGST, UGST and IGST for this pair of state codes, and each
        // part is applied to the charge amount.
        if (vendorDTO.getVendorBasicDetails().isGstApplicable()) {
          GstDetailsDTO gstDetailsDTO = gstService
              .getGstDetails(estimateComponentDTO.getDortavikStateCode(),
                  estimateComponentDTO.getVendorStateCode(),
                  new BigDecimal(subExpenseTaxMapping.getTaxPercentage()));
          cgst = CommonUtils.computeGst(componentChargeDTO.getAmount(), gstDetailsDTO.getCgst());
          sgst = CommonUtils.computeGst(componentChargeDTO.getAmount(), gstDetailsDTO.getSgst());
          ugst = CommonUtils.computeGst(componentChargeDTO.getAmount(), gstDetailsDTO.getUgst());
          igst = CommonUtils.computeGst(componentChargeDTO.getAmount(), gstDetailsDTO.getIgst());
        }

        // Example: an amount of 1000 with CGST 90 and SGST 90 gives a total of 1180. The base,
        // each tax and the total are also added to the estimate-level sums below.
        BigDecimal totalAmount =
            componentChargeDTO.getAmount().add(cgst).add(sgst).add(ugst).add(igst);

        // The component keeps only its pre-tax sum; taxes are stored on the sub-component and on
        // the estimate.
        estimateComponentBaseAmount =
            estimateComponentBaseAmount.add(componentChargeDTO.getAmount());
        estimateBaseAmount = estimateBaseAmount.add(componentChargeDTO.getAmount());
        estimateCgstAmount = estimateCgstAmount.add(cgst);
        estimateSgstAmount = estimateSgstAmount.add(sgst);
        estimateUgstAmount = estimateUgstAmount.add(ugst);
        estimateIgstAmount = estimateIgstAmount.add(igst);
        estimateTotalAmount = estimateTotalAmount.add(totalAmount);

        estimateSubComponent.setCgst(cgst);
        estimateSubComponent.setSgst(sgst);
        estimateSubComponent.setUgst(ugst);
        estimateSubComponent.setIgst(igst);
        estimateSubComponent.setTotalAmount(totalAmount);

        estimateSubComponentsToSave.add(estimateSubComponent);
      }
      // Outstanding starts equal to base, and note adjustments in updateSubComponents later move
      // it up or down from there.
      estimateComponent.setBaseAmount(estimateComponentBaseAmount);
      estimateComponent.setOutstandingAmount(estimateComponentBaseAmount);
      estimateComponentsToSave.add(estimateComponent);
    }
    // Sub-components go first, although components were saved earlier and already have the ids
    // they need.
    if (!CollectionUtils.isEmpty(estimateSubComponentsToSave)) {
      estimateSubComponentRepository.saveAll(estimateSubComponentsToSave);
    }
    if (!CollectionUtils.isEmpty(estimateComponentsToSave)) {
      estimateComponentRepository.saveAll(estimateComponentsToSave);
    }
    estimate.setBaseAmount(estimateBaseAmount);
    estimate.setCgst(estimateCgstAmount);
    estimate.setSgst(estimateSgstAmount);
    estimate.setUgst(estimateUgstAmount);
    estimate.setIgst(estimateIgstAmount);
    estimate.setTotalAmount(estimateTotalAmount);

    // The PDF task is queued before the automatic status advance, so it exists whatever status the
    // estimate ends in.
    createEstimatePdfGenerationTask(estimate.getEstimateNumber());
    // This may move the status several steps according to the vendor settings. Those steps are
    // logged under 'System', and the final status is saved just below.
    recordSystemTransitions(checkForAutoStateChange(estimate, vendorSettingDTO));
    // The saved entity is used for the DTO so that any values filled by persistence are included.
    estimate = estimateRepository.save(estimate);
    EstimateDTO estimateDTO = convertToEstimateDTO(estimate);
    estimateDTO.setNumberOfComponents(estimateComponentsToSave.size());
    return estimateDTO;
  }

  private void createAndPersistEstimateUrlEntity(Estimate estimate, String pdfUrl) {
    EstimateUrl estimateUrl = new EstimateUrl();
    estimateUrl.setEstimateNumber(estimate.getEstimateNumber());
    estimateUrl.setEstimateId(estimate.getId());
    estimateUrl.setPdfUrl(pdfUrl);
    estimateUrlService.save(estimateUrl);
  }

  private PaymentDetailDTO getVendorPaymentDetails(SiteDTO siteDTO, ExpenseType expenseType) {
    List<SiteExpenseDTO> siteExpenseDTOs = siteDTO.getSiteExpenseDTOs();
    if (CollectionUtils.isEmpty(siteExpenseDTOs)) {
      throw new ExpenseInvoicingException("Site expense details not found");
    }
    SiteExpenseDTO siteExpenseDTORequired = null;
    for (SiteExpenseDTO siteExpenseDTO : siteExpenseDTOs) {
      if (expenseType.equals(siteExpenseDTO.getExpenseType())) {
        siteExpenseDTORequired = siteExpenseDTO;
        break;
      }
    }
    if (siteExpenseDTORequired == null) {
      throw new ExpenseInvoicingException(
          "Site expense detail not found for expense type[" + expenseType.name() + "]");
    }
    if (siteExpenseDTORequired.getTaxDetails() == null) {
      throw new ExpenseInvoicingException(
          "Tax details not found for expense type[" + expenseType.name() + "]");
    }
    if (siteExpenseDTORequired.getTaxDetails().getPaymentDetail() == null) {
      throw new ExpenseInvoicingException(
          "Payment details not found for expense type[" + expenseType.name() + "]");
    }
    return siteExpenseDTORequired.getTaxDetails().getPaymentDetail();
  }

  /**
   * Temporarily switches the context user to 'System' so automatic transitions are attributed to
   * it, then restores the previous user. An empty or null list records nothing and leaves the user
   * unchanged.
   */
  private void recordSystemTransitions(List<EntityAction> entityActions) {
    if (!CollectionUtils.isEmpty(entityActions)) {
      String user = UserContext.current().getUsername();
      UserContext.current().setUsername("System");
      entityApprovalService.recordTransitions(entityActions);
      UserContext.current().setUsername(user);
    }

  }

  private EntityAction createEntityActionForEstimateCreation(Estimate estimate) {
    return EntityAction.builder().entityType(EntityType.APINVOICE)
        .entityCode(estimate.getEstimateNumber()).fromStateCode(null)
        .toStateCode(estimate.getStatus().name()).build();
  }

  /**
   * Initial row: status PENDING_OPS_APPROVAL, invoice type ESTIMATE, all amounts and TDS zero, and
   * a billed period from the earliest to the latest component date. Vendor GSTIN and billing state
   * come from the site, and the company GSTIN and ISO state code from the cached state details.
   * Saving here assigns the id that components refer to.
   */
  private Estimate createAndPersistEstimateEntity(List<EstimateComponentDTO> estimateComponentDTOs,
      VendorDTO vendorDTO, ExpenseType expenseType, EstimateRequestDTO estimateRequestDTO,
      Long dueDate, String dortavikAddressCode, String vendorAddressCode, SiteDTO siteDTO,
      StateDTO dortavikStateDTO) {

    Long billedFrom = findMinComponentDate(estimateComponentDTOs).getMillis();
    Long billedTo = findMaxComponentDate(estimateComponentDTOs).getMillis();
    Long currentDateTimeInMillis = DateTime.now().withZone(Constants.IST).getMillis();

    Estimate estimate = new Estimate();
    // Takes the next sequence value for this expense type.
    estimate.setEstimateNumber(generateEstimateNumber(expenseType));
    estimate.setVendorCode(vendorDTO.getVendorBasicDetails().getCode());
    estimate.setVendorName(vendorDTO.getVendorBasicDetails().getLegalEntityName());
    estimate.setExpenseType(expenseType);
    estimate.setStatus(EstimateStatus.PENDING_OPS_APPROVAL);
    estimate.setEstimateDate(currentDateTimeInMillis);
    estimate.setInvoiceType(InvoiceType.ESTIMATE);

    // Rent types keep the value as an absolute due date. All other types treat it as a credit
    // period and get a due date only when approve finalises them.
    if (ExpenseType.getAllRentExpenseTypes().contains(estimate.getExpenseType())) {
      estimate.setDueDate(dueDate);
    } else {
      estimate.setCreditPeriod(dueDate);
    }

    estimate.setBilledFrom(billedFrom);
    estimate.setBilledTo(billedTo);
    estimate.setBaseAmount(BigDecimal.ZERO);
    estimate.setCgst(BigDecimal.ZERO);
    estimate.setSgst(BigDecimal.ZERO);
    estimate.setUgst(BigDecimal.ZERO);
    estimate.setIgst(BigDecimal.ZERO);
    estimate.setTds(BigDecimal.ZERO);
    estimate.setTotalAmount(BigDecimal.ZERO);
    estimate.setDortavikAddressCode(dortavikAddressCode);
    estimate.setVendorAddressCode(vendorAddressCode);
    estimate.setVendorGstin(siteDTO.getGstin());
    estimate.setDortavikGstin(dortavikStateDTO.getGstin());
    estimate.setDortavikStateCode(dortavikStateDTO.getIsoCode());
    estimate.setVendorStateCode(siteDTO.getBilling().getState());
    return estimateRepository.save(estimate);
  }

  /**
   * Saved immediately with zero amounts so its id can be set on its sub-components; createEstimate
   * fills in the amounts and saves it again.
   */
  private EstimateComponent createAndPersistEstimateComponentEntity(Estimate estimate,
      EstimateComponentDTO estimateComponentDTO) {

    EstimateComponent estimateComponent = new EstimateComponent();
    estimateComponent.setEstimateId(estimate.getId());
    estimateComponent.setComponentCode(estimateComponentDTO.getComponentCode());
    estimateComponent.setStatus(EstimateComponentStatus.CREATED);
    estimateComponent.setBaseAmount(BigDecimal.ZERO);
    estimateComponent.setOutstandingAmount(BigDecimal.ZERO);
    return estimateComponentRepository.save(estimateComponent);
  }

  /**
   * Built but not saved here; createEstimate adds the tax fields and saves the batch. Outstanding
   * starts at the charge amount.
   */
  private EstimateSubComponent createEstimateSubComponentEntity(
      EstimateComponent estimateComponent,
      EstimateComponentDTO.ComponentChargeDTO componentChargeDTO) {

    EstimateSubComponent estimateSubComponent = new EstimateSubComponent();
    estimateSubComponent.setEstimateComponentId(estimateComponent.getId());
    estimateSubComponent.setType(componentChargeDTO.getType());
    estimateSubComponent.setIsFixedCharge(componentChargeDTO.getIsFixedCharge());
    estimateSubComponent.setBaseAmount(componentChargeDTO.getAmount());
    estimateSubComponent.setOutstandingAmount(componentChargeDTO.getAmount());
    return estimateSubComponent;
  }

  @Override
  public String generateEstimateNumber(ExpenseType expenseType) {
    Long sequenceNumber =
        sequenceService.getAndUpdateNextSequence(expenseType, EstimateType.INVOICE);
    return ESTIMATE_NUMBER_PREFIX + expenseType.getCode() + EstimateType.INVOICE.getCode()
        + StringUtils.leftPad(sequenceNumber.toString(), ESTIMATE_NUMBER_SIZE,
            ESTIMATE_NUMBER_PAD_CHAR);
  }

  @Override
  public Set<String> getNotRejectedEstimateIdsIn(Set<String> estimateNumbers) {
    return estimateRepository.findByEstimateNumberInAndStatusInAndIsActiveIsTrue(estimateNumbers,
        CommonUtils.estimateUnrejectedStatus()).stream()
        .map(BaseEstimateEntity::getEstimateNumber).collect(Collectors.toSet());
  }

  @Override
  public List<Estimate> getByActualNumberIn(Collection<String> identifiers) {
    return estimateRepository.findByActualNumberInAndIsActiveIsTrue(identifiers);
  }

  @Override
  public List<Estimate> getByActualNumberAndVendorAddressCode(String actualNumber,
      String vendorAddressCode, ExpenseType expenseType) {
    return estimateRepository
        .findByActualNumberAndVendorAddressCodeAndExpenseTypeAndIsActiveIsTrue(actualNumber,
            vendorAddressCode, expenseType);
  }

  @Override
  public List<Estimate> getByOverlappingBillingPeriod(Long billedFrom, Long billedTo,
      ExpenseType expenseType, String vendorCode, List<String> ouCodes) {
    return estimateDao.findByOverlappingBillingPeriod(billedFrom, billedTo, expenseType, vendorCode,
        ouCodes);
  }

  /**
   * Turns the component list into codes and delegates. An empty list is rejected because billing
   * would have nothing to change.
   */
  private Boolean changeStatusAndBillingFlag(List<EstimateComponentDTO> estimateComponentDTOs,
      ExpenseType expenseType, Boolean changeStatusFlag, BookStatus toStatus,
      Boolean changeBillingFlag, Boolean toBillingFlag) {
    if (CollectionUtils.isEmpty(estimateComponentDTOs)) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Empty list of components sent for billing flag change");
    }
    ComponentRequestDTO componentRequestDTO = ComponentRequestDTO.builder()
        .componentCodes(estimateComponentDTOs.stream().map(EstimateComponentDTO::getComponentCode)
            .collect(Collectors.toList()))
        .changeStatus(changeStatusFlag).toStatus(toStatus).changeBillingFlag(changeBillingFlag)
        .toBillingFlag(toBillingFlag).build();
    return changeStatusAndBillingFlag(componentRequestDTO, expenseType);
  }

  @Override
  public Boolean changeStatusAndBillingFlag(ComponentRequestDTO componentRequestDTO,
      ExpenseType expenseType) {
    if (componentRequestDTO == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Invalid request sent for changing status and(or) billing flag");
    }
    Response<Boolean> changeResponse = null;
    try {
      changeResponse =
          expenseBillingClient.changeComponentStatusAndBillingFlag(cacheFactory.getBearerToken(),
              expenseType, componentRequestDTO);
    } catch (Exception e) {
      log.error(
          "Error in changing status and(or) billing flag  of component in billing for request - {}. Error - {}",
          componentRequestDTO.toString(), ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Could not change component(s) status and(or) billing flag in expense billing");
    }
    if (changeResponse == null || changeResponse.getResponse() == null
        || Boolean.FALSE.equals(changeResponse.getResponse())) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Failed to change status and(or) billing flag of component(s) in expense billing");
    }
    return changeResponse.getResponse();
  }

  /**
   * Copies stored fields one to one: pre-tax amount is the base amount, invoice id and date are
   * the actual number and date, and the flag text is built by CommonUtils. The component count is
   * left for callers to set.
   */
  private EstimateDTO convertToEstimateDTO(Estimate estimate) {
    EstimateDTO estimateDTO = new EstimateDTO();
    estimateDTO.setEstimateNumber(estimate.getEstimateNumber());
    estimateDTO.setVendorCode(estimate.getVendorCode());
    estimateDTO.setVendorName(estimate.getVendorName());
    estimateDTO.setStatus(estimate.getStatus());
    estimateDTO.setEstimateType(EstimateType.INVOICE);
    estimateDTO.setExpenseType(estimate.getExpenseType());
    estimateDTO.setBilledFrom(estimate.getBilledFrom());
    estimateDTO.setBilledTo(estimate.getBilledTo());
    estimateDTO.setPreTaxAmount(estimate.getBaseAmount());
    estimateDTO.setIgst(estimate.getIgst());
    estimateDTO.setCgst(estimate.getCgst());
    estimateDTO.setSgst(estimate.getSgst());
    estimateDTO.setUgst(estimate.getUgst());
    estimateDTO.setTotalAmount(estimate.getTotalAmount());
    estimateDTO.setEstimateDate(estimate.getEstimateDate());
    estimateDTO.setCreatedTimestamp(estimate.getCreatedTimestamp());
    estimateDTO.setDueDateTimestamp(estimate.getDueDate());
    estimateDTO.setCreatedBy(estimate.getCreatedBy());
    estimateDTO.setRemarks(estimate.getRemarks());
    estimateDTO.setInvoiceType(estimate.getInvoiceType());
    estimateDTO.setInvoiceId(estimate.getActualNumber());
    estimateDTO.setInvoiceDate(estimate.getActualDate());
    estimateDTO.setFlag(estimate.getFlag());
    estimateDTO.setFlagDisplayString(
        CommonUtils.constructInvoiceFlagMessage(estimate.getFlag(), estimate, EstimateType.INVOICE));
    return estimateDTO;
  }

  @Override
  @Transactional(readOnly = true)
  public PaginatedResponse<EstimateDTO> getEstimates(EstimateType estimateType,
      List<ExpenseType> expenseTypes, List<String> vendorCodes, List<String> estimateNumbers,
      List<EstimateStatus> estimateStatuses, BigDecimal minimumTotalAmount,
      BigDecimal maximumTotalAmount, List<String> noteNumbers, NoteType noteType, Long createdFrom,
      Long createdTo, Long dueDateFrom, Long dueDateTo, List<String> actualNumbers, int pageSize,
      int pageNumber) {
    // Page size and number are sanitised before the INVOICE query. Any other estimate type returns
    // an empty page that echoes the raw page number and size.
    PageRequest pageRequest = CommonUtils.sanitizePageRequest(pageSize, pageNumber);
    switch (estimateType) {
      case INVOICE:
        return getEstimates(expenseTypes, vendorCodes, estimateNumbers, actualNumbers,
            estimateStatuses, minimumTotalAmount, maximumTotalAmount, createdFrom, createdTo,
            dueDateFrom, dueDateTo, pageRequest);
      default:
        return new PaginatedResponse<>(Lists.newArrayList(), 0L, pageNumber, pageSize);
    }
  }

  private PaginatedResponse<EstimateDTO> getEstimates(List<ExpenseType> expenseTypes,
      List<String> vendorCodes, List<String> estimateNumbers, List<String> actualNumbers,
      List<EstimateStatus> estimateStatuses, BigDecimal minAmount, BigDecimal maxAmount,
      Long createdFrom, Long createdTo, Long dueDateFrom, Long dueDateTo, PageRequest page) {
    // Counts first so that an empty result skips the page query and returns a total of 0.
    Long count = estimateDao.getCount(expenseTypes, vendorCodes, estimateNumbers, actualNumbers,
        estimateStatuses, minAmount, maxAmount, createdFrom, createdTo, dueDateFrom, dueDateTo);
    if (count == null || count == 0) {
      return new PaginatedResponse<>(new ArrayList<>(),
          0L, page.getPageNumber(), page.getPageSize());
    }
    List<Estimate> estimates = estimateDao.getEstimates(expenseTypes, vendorCodes, estimateNumbers,
        actualNumbers, estimateStatuses, minAmount, maxAmount, createdFrom, createdTo, dueDateFrom,
        dueDateTo, page.getPageNumber(), page.getPageSize());
    List<EstimateDTO> estimateDTOs = convert(estimates);
    return new PaginatedResponse<>(estimateDTOs, count.longValue(), page.getPageNumber(), page.getPageSize());
  }

  @Override
  public EstimateComponentWrapper getComponents(String estimateNumber) {
    Estimate estimate = estimateRepository.findByEstimateNumberAndIsActiveIsTrue(estimateNumber);
    if (estimate == null) {
      throw new ExpenseInvoicingException(
          String.format("No Estimate exists with number %s", estimateNumber));
    }
    List<String> componentCodes = estimateComponentService.readComponentCodes(estimate.getId());
    if (CollectionUtils.isEmpty(componentCodes)) {
      throw new ExpenseInvoicingException(
          String.format("No Active Components exist for estimate %s", estimateNumber));
    }
    List<InvoicingComponentDTO> componentDTOs = expenseBillingClient
        .readComponents(cacheFactory.getBearerToken(), estimate.getExpenseType(), componentCodes)
        .getResponse();
    EstimateComponentWrapper wrapper = new EstimateComponentWrapper();
    wrapper.setEstimateNumber(estimateNumber);
    wrapper.setExpenseType(estimate.getExpenseType());
    wrapper.setVendorCode(estimate.getVendorCode());
    wrapper.setVendorName(estimate.getVendorName());
    wrapper.setComponents(componentDTOs);
    return wrapper;
  }

  @Override
  public List<EstimateComponent> getEstimateComponents(Long estimateId) {
    return estimateComponentRepository.findByEstimateIdAndIsActiveIsTrue(estimateId);
  }

  /**
   * Loads component counts and manual details for the whole page in two queries, then maps each
   * estimate. Collectors.toMap throws IllegalStateException if the same estimate number or id
   * appears twice in those results.
   */
  private List<EstimateDTO> convert(List<Estimate> estimates) {
    if (CollectionUtils.isEmpty(estimates)) {
      return new ArrayList<>(0);
    }
    List<Long> estimateIds =
        estimates.stream().map(BaseEntity::getId).collect(Collectors.toList());
    List<String> estimateNumbers =
        estimates.stream().map(BaseEstimateEntity::getEstimateNumber).collect(Collectors.toList());
    List<EstimateComponentCountDTO> counts = estimateDao.getComponentCount(estimateIds);
    Map<String, ManualEstimateDetail> manualEstimateDetailMap =
        manualEstimateHelperService.getManualDetailsByEstimateNumber(estimateNumbers).stream()
            .collect(Collectors.toMap(ManualEstimateDetail::getEstimateNumber, Function.identity()));
    Map<Long, Long> countMap =
        counts.stream().collect(Collectors.toMap(EstimateComponentCountDTO::getEstimateId,
            EstimateComponentCountDTO::getCount));
    return estimates.stream()
        .map(estimate -> convert(estimate, countMap.get(estimate.getId()),
            manualEstimateDetailMap.get(estimate.getEstimateNumber()))).collect(Collectors.toList());
  }

  /**
   * The purchase order code is copied only when a manual detail exists and its code is not blank.
   */
  private EstimateDTO convert(Estimate estimate, Long count,
      ManualEstimateDetail manualEstimateDetail) {
    EstimateDTO estimateDTO = convertToEstimateDTO(estimate);
    estimateDTO.setNumberOfComponents(count.intValue());
    if (manualEstimateDetail != null
        && StringUtils.isNotBlank(manualEstimateDetail.getPurchaseOrderCode())) {
      estimateDTO.setPurchaseOrderCode(manualEstimateDetail.getPurchaseOrderCode());
    }
    return estimateDTO;
  }

  /**
   * Fetches in chunks of 250 codes. Example: 600 codes give calls for indexes 0 to 250, 250 to 500
   * and 500 to 600. Any failing call, or any chunk that comes back empty, throws and discards the
   * chunks already fetched.
   */
  private List<EstimateComponentDTO> fetchUnbilledComponentsAuto(EstimateRequestDTO estimateRequestDTO,
                                                             ExpenseType expenseType) {
    List<EstimateComponentDTO> totalResult = new ArrayList<>();
    // components are fetched in chunks of 250
    for (int i = 0; i < estimateRequestDTO.getComponentCodes().size(); i += 250) {
      ComponentRequestDTO componentRequestDTO = ComponentRequestDTO.builder()
              .componentCodes(
                      estimateRequestDTO.getComponentCodes()
                              .subList(i, Math.min(i + 250, estimateRequestDTO.getComponentCodes().size())))
              .build();
      if (CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
        break;
      }
      Response<List<EstimateComponentDTO>> estimateComponentDTOsResponse;
      try {
        estimateComponentDTOsResponse = expenseBillingClient
                .fetchUnbilledComponentsAuto(cacheFactory.getBearerToken(), expenseType, componentRequestDTO);
      } catch (Exception e) {
        log.error("Error in fetching unbilled components from billing for auto invoicing - {}.Error - {}",
                estimateRequestDTO.toString(), ExceptionUtils.getFullStackTrace(e));
        throw new ExpenseInvoicingException(String.format("Error in fetching unbilled components from billing for auto invoicing- %s",
                ExceptionUtils.getFullStackTrace(e)));
      }

      if (estimateComponentDTOsResponse == null || estimateComponentDTOsResponse.getResponse() == null
              || CollectionUtils.isEmpty(estimateComponentDTOsResponse.getResponse())) {
        throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                "No unbilled components found to create invoice");
      }

      log.info("fetched unbilled estimate expense: {}\ncomponents: {}", expenseType, estimateRequestDTO.getComponentCodes());
      totalResult.addAll(estimateComponentDTOsResponse.getResponse());
    }
    return totalResult;
  }

  /**
   * One call carries all the codes. The change flags let the same call also move the components'
   * status and billing flag in billing. A failed call or an empty result throws BAD_REQUEST.
   */
  private List<EstimateComponentDTO> fetchUnbilledComponents(ExpenseType expenseType,
      EstimateRequestDTO estimateRequestDTO, Boolean changeStatus, BookStatus toStatus,
      Boolean changeBillingFlag, Boolean toBillingFlag) {
    ComponentRequestDTO componentRequestDTO = ComponentRequestDTO.builder()
        .componentCodes(estimateRequestDTO.getComponentCodes()).changeStatus(changeStatus)
        .toStatus(toStatus).changeBillingFlag(changeBillingFlag).toBillingFlag(toBillingFlag)
        .build();
    Response<List<EstimateComponentDTO>> estimateComponentDTOsResponse = null;
    try {
      estimateComponentDTOsResponse = expenseBillingClient
          .fetchUnbilledComponentDTOs(cacheFactory.getBearerToken(), expenseType,
              componentRequestDTO);
    } catch (Exception e) {
      log.error("Error in fetching unbilled components from billing for request - {}.Error - {}",
          estimateRequestDTO.toString(), ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Could not fetch unbilled components from expense billing");
    }
    if (estimateComponentDTOsResponse == null || estimateComponentDTOsResponse.getResponse() == null
        || CollectionUtils.isEmpty(estimateComponentDTOsResponse.getResponse())) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No unbilled components found to create invoice");
    }
    return estimateComponentDTOsResponse.getResponse();
  }

  /**
   * Indexes the expense type's sub-expense mappings by sub-expense name, so a later mapping with
   * the same name replaces an earlier one. A missing mapping document or an empty list throws.
   */
  private Map<String, SubExpenseTaxMapping> createSubExpenseTaxMapping(ExpenseType expenseType) {
    ExpenseTaxMapping expenseTaxMapping =
        expenseTaxMappingRepository.findByExpenseType(expenseType);
    if (expenseTaxMapping == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Expense Tax mapping not found.");
    }
    if (CollectionUtils.isEmpty(expenseTaxMapping.getSubExpenseTaxMappings())) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Sub Expense Tax mapping not found.");
    }
    Map<String, SubExpenseTaxMapping> subExpenseTaxMappingMap = new HashMap<>();
    expenseTaxMapping.getSubExpenseTaxMappings().forEach(
        subExpenseTaxMapping -> subExpenseTaxMappingMap
            .put(subExpenseTaxMapping.getSubExpense(), subExpenseTaxMapping));
    return subExpenseTaxMappingMap;
  }

  /**
   * A null or empty code list is rejected before any billing call.
   */
  private void validateCreatePayload(EstimateRequestDTO estimateRequestDTO) {
    if (CollectionUtils.isEmpty(estimateRequestDTO.getComponentCodes())) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Component List empty");
    }
  }

  /**
   * Runs at 09:00 and 17:00 in the IST zone. It submits one job for each pair of expense type and
   * status other than APPROVED and REJECTED. The jobs run on the notification executor's threads,
   * not on the scheduler thread.
   */
  @Scheduled(cron = "0 0 9,17 * * *", zone = "IST")
  public void sendPendingNotifications() {
    List<EstimateStatus> statuses = Lists.newArrayList(EstimateStatus.values());
    statuses.remove(EstimateStatus.APPROVED);
    statuses.remove(EstimateStatus.REJECTED);
    List<ExpenseType> allExpenses = Lists.newArrayList(ExpenseType.values());
    for (EstimateStatus status : statuses) {
      for (ExpenseType expenseType : allExpenses) {
        AsyncNotificationSender asyncNotificationSender =
            new AsyncNotificationSender(status, expenseType, notificationService);
        asyncNotificationExecutor.submit(asyncNotificationSender);
      }
    }
  }

  @Override
  public Estimate getByEstimateNumber(String estimateNumber, boolean failFast) {
    Estimate estimate = estimateRepository.findByEstimateNumberAndIsActiveIsTrue(estimateNumber);
    if (estimate == null && failFast) {
      throw new ExpenseInvoicingException("No estimate found with number " + estimateNumber);
    }
    return estimate;
  }

  @Override
  public List<Estimate> getByInvoiceNumberAndVendor(String invoiceNumber, String vendor) {
    return estimateRepository.findByActualNumberAndVendorCodeAndIsActiveIsTrue(invoiceNumber,
        vendor);
  }

  @Override
  public Estimate getByNoteNumber(String noteNumber, boolean failFast) {
    // Looks the estimate up through the note number; with failFast false, a missing one returns
    // null.
    Estimate estimate = estimateDao.findByNoteNumber(noteNumber);
    if (estimate == null && failFast) {
      throw new ExpenseInvoicingException("No estimate found with note number " + noteNumber);
    }
    return estimate;
  }

  @Override
  public EstimateLiteDTO getLite(Estimate estimate) {
    List<EstimateSubComponentDTO> subComponentDTOs = estimateDao.getSubComponents(estimate.getId());
    if (CollectionUtils.isEmpty(subComponentDTOs)) {
      return new EstimateLiteDTO();
    }
    // Header fields come from the estimate, and counters start at zero.
    EstimateLiteDTO liteDTO = buildLite(estimate, subComponentDTOs.get(0));
    Set<String> componentCodes = new HashSet<>();
    subComponentDTOs.forEach(subComponent -> {
      if (!componentCodes.contains(subComponent.getComponentCode())) {
        componentCodes.add(subComponent.getComponentCode());
        liteDTO.setNoOfComponents(liteDTO.getNoOfComponents() + 1);
      }
      if (!subComponent.getIsFixedCharge()) {
        liteDTO.setTotalAdjustmentCharge(
            liteDTO.getTotalAdjustmentCharge().add(subComponent.getBaseAmount()));
      }
      liteDTO.setTotalOutstandingAmount(
          liteDTO.getTotalOutstandingAmount().add(subComponent.getOutstandingAmount()));
    });
    return liteDTO;
  }

  @Override
  public Map<String, EstimateSummaryDTO> getSummary(EstimateType estimateType,
      List<ExpenseType> expenseTypes, List<String> vendorCodes, List<String> estimateNumbers,
      List<String> actualNumbers, BigDecimal minAmount, BigDecimal maxAmount,
      List<String> noteNumbers,
      NoteType noteType, Long createdFrom, Long createdTo, Long dueDateFrom, Long dueDateTo) {
    List<EstimateSummaryDTO> summaryDTOS =
        estimateDao.getSummary(expenseTypes, vendorCodes, estimateNumbers, actualNumbers, minAmount,
            maxAmount, createdFrom, createdTo, dueDateFrom, dueDateTo);
    Map<String, EstimateSummaryDTO> summaryDTOMap = buildEmptyResponseMap();
    for (EstimateSummaryDTO summaryDTO : summaryDTOS) {
      if (EstimateStatus.APPROVED.name().equals(summaryDTO.getStatus())) {
        CommonUtils.updateSummary(summaryDTO, summaryDTOMap.get("APPROVED"));
      } else if (EstimateStatus.REJECTED.name().equals(summaryDTO.getStatus())) {
        CommonUtils.updateSummary(summaryDTO, summaryDTOMap.get("REJECTED"));
      } else {
        CommonUtils.updateSummary(summaryDTO, summaryDTOMap.get("APPROVAL PENDING"));
      }
      CommonUtils.updateSummary(summaryDTO, summaryDTOMap.get("TOTAL"));
    }
    return summaryDTOMap;
  }

  @Override
  @Transactional
  public Boolean changeEstimateStatusByVendor(EstimateVendorKey estimateVendorKey,
      EstimateStatus action, String reason) {
    Estimate estimate =
        estimateRepository.findByEstimateNumberAndIsActiveIsTrue(estimateVendorKey.getEntityId());
    if (estimate == null) {
      log.error("No estimate found for vendor key {} and invoice number {}",
          estimateVendorKey.getKey(), estimateVendorKey.getEntityId());
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Estimate doesnot exist. Please contact tech support.");
    }
    if (!EstimateStatus.PENDING_VENDOR_APPROVAL.equals(estimate.getStatus())) {
      log.error("Estimate is not in Vendor Pending state for vendor key {} and estimate number {}",
          estimateVendorKey.getKey(), estimateVendorKey.getEntityId());
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Estimate has already been acted on.");
    }
    if (EstimateStatus.APPROVED.equals(action)) {
      estimate.setStatus(EstimateStatus.PENDING_HARD_COPY_MATCHING);
    } else if (EstimateStatus.REJECTED.equals(action)) {
      estimate.setStatus(EstimateStatus.PENDING_OPS_APPROVAL_ON_VENDOR_BEHALF);
      estimate.setRemarks(VENDOR_REJECTION_REASON_PREFIX + reason);
    } else {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Invalid Status Transition. Please contact tech support.");
    }

    VendorSettingDTO vendorSettingDTO = vmsClient
        .getVendorSetting(cacheFactory.getBearerToken(), estimate.getExpenseType(),
            estimate.getVendorCode())
        .getResponse();
    if (vendorSettingDTO == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Vendor settings not found.");
    }

    // Automatic steps after the vendor action use the vendor's settings for this expense type.
    recordSystemTransitions(checkForAutoStateChange(estimate, vendorSettingDTO));
    estimateRepository.save(estimate);
    // The key is marked consumed only after the estimate is saved.
    estimateVendorKeyService.markConsumed(estimateVendorKey.getKey());
    return Boolean.TRUE;
  }

  @Override
  public void validateDownload(EstimateType estimateType, List<ExpenseType> expenseTypes,
      List<String> vendorCodes, List<String> estimateNumbers, List<EstimateStatus> estimateStatuses,
      List<String> actualNumbers, BigDecimal minimumTotalAmount, BigDecimal maximumTotalAmount,
      List<String> noteNumbers, NoteType noteType, Long createdFrom, Long createdTo, Long dueDateFrom,
      Long dueDateTo) {
    Long count = null;
    switch (estimateType) {
      case INVOICE:
        count = estimateDao.getCount(expenseTypes, vendorCodes, estimateNumbers, actualNumbers,
            estimateStatuses, minimumTotalAmount, maximumTotalAmount, createdFrom, createdTo,
            dueDateFrom, dueDateTo);
        break;
      default:
        count = 0L;
        break;
    }
    if (count == null || count == 0) {
      throw new ExpenseInvoicingException("No Such Estimate / Note exists");
    }
  }

  @Override
  public List<EntityActionLedgerDTO> getEntityActionLedgers(
      String estimateNumber, EntityType entityType) {
    if(entityType == null){
      return entityApprovalService
              .getEntityLedger(estimateNumber, EntityType.APINVOICE.name());
    }
    return entityApprovalService
        .getEntityLedger(estimateNumber, entityType.name());
  }

  @Override
  public List<EstimateReportDTO> getEstimateReportDTOs(List<ExpenseType> expenseTypes,
      List<String> vendorCodes, List<String> estimateNumbers, List<EstimateStatus> statuses,
      List<String> actualNumbers,
      BigDecimal minAmount, BigDecimal maxAmount, Long createdFrom, Long createdTo, Long dueDateFrom,
      Long dueDateTo) {
    List<Estimate> estimates =
        estimateDao.getEstimates(expenseTypes, vendorCodes, estimateNumbers, actualNumbers, statuses,
            minAmount, maxAmount, createdFrom, createdTo, dueDateFrom, dueDateTo, null, null);
    List<Long> estimateIds =
        estimates.stream().map(BaseEntity::getId).collect(Collectors.toList());
    // The batch getLite covers only estimates that have sub-component rows.
    Map<String, EstimateLiteDTO> estimateLiteMap = getLite(estimateIds);
    log.info("For download. Estimate Lite DTOs : {}", estimateLiteMap.size());
    Map<String, EstimateMatching> estimateMatchingMap = matchingService
        .getApprovedMatchingDetailsByEstimateNumbers(EstimateType.INVOICE, estimates.stream().map(BaseEstimateEntity::getEstimateNumber).collect(Collectors.toList()))
            .stream().collect(Collectors.toMap(EstimateMatching::getEntityIdentifier, Function.identity()));
    return convertToReportDtos(estimates, estimateLiteMap, estimateMatchingMap);
  }

  @Override
  public void generateAnnexure(String estimateNumber) {
    Estimate estimate = estimateRepository.findByEstimateNumberAndIsActiveIsTrue(estimateNumber);
    List<String> componentCodes = estimateComponentService.readComponentCodes(estimate.getId());
    List<InvoicingComponentDTO> componentDTOs = expenseBillingClient
        .readComponents(cacheFactory.getBearerToken(), estimate.getExpenseType(), componentCodes)
        .getResponse();
    estimateUrlService.generateAnnexure(estimate, EstimateType.INVOICE, componentDTOs);
  }

  @Override
  public FileDTO download(DocumentType documentType, List<String> estimateNumbers,
      boolean doRoleValidation) {
    List<Estimate> estimates =
        estimateRepository.findByEstimateNumberInAndIsActiveIsTrue(estimateNumbers);
    Set<ExpenseType> expenseTypes =
        estimates.stream().map(BaseEstimateEntity::getExpenseType).collect(Collectors.toSet());
    if (doRoleValidation) {
      RoleUtils.validateEstimateDownload(expenseTypes);
    }

    byte[] content =
        estimateUrlService.download(documentType, estimateNumbers, EstimateType.INVOICE);
    FileDTO fileDTO = new FileDTO();
    fileDTO.setContent(content);
    fileDTO.setFileName(
        String.format(documentType.getFileNameFormat(), String.valueOf(System.currentTimeMillis())));
    fileDTO.setContentType("application/zip");
    return fileDTO;
  }

  @Override
  public EstimateDTO getEstimateInfo(EstimateVendorKey estimateVendorKey) {
    Estimate estimate =
        estimateRepository.findByEstimateNumberAndIsActiveIsTrue(estimateVendorKey.getEntityId());
    if (estimate == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Estimate[" + estimateVendorKey.getEntityId() + "] information not available.");
    }
    Map<String, SubExpenseTaxMapping> subExpenseTaxMappingMap = createSubExpenseTaxMapping(estimate.getExpenseType());
    // Needs a colon in the stored vendor address code, as in createEstimate.
    String[] vendorAddressCodeParts = estimate.getVendorAddressCode().split(":");
    String siteCode = vendorAddressCodeParts[1];
    Response<SiteDTO> siteDTOResponse =
        vmsClient.getSiteDetails(cacheFactory.getBearerToken(), siteCode);
    if (siteDTOResponse == null || siteDTOResponse.getResponse() == null
        || siteDTOResponse.getResponse().getBilling() == null) {
      throw new ExpenseInvoicingException(
          "Unable to find site details for site code[" + siteCode + "]");
    }
    AddressDTO vendorBillingAddressDTO = siteDTOResponse.getResponse().getBilling();
    String vendorAddress = CommonUtils.getSanitizedAddress(vendorBillingAddressDTO.getAddressLine1(),
        vendorBillingAddressDTO.getAddressLine2(), "", vendorBillingAddressDTO.getCity(),
        vendorBillingAddressDTO.getPincode(), vendorBillingAddressDTO.getState());
    StateDTO dortavikStateDTO =
        stateCacheService.getStateDetailsByStateIsoCode(estimate.getDortavikAddressCode());
    String dortavikAddress = stateCacheService.getSanitizedAddress(dortavikStateDTO);
    EstimateDTO estimateDTO = convertToEstimateDTO(estimate);
    estimateDTO.setDortavikBillingAddress(dortavikAddress);
    estimateDTO.setVendorBillingAddress(vendorAddress);
    Map<String, BigDecimal> subChargesSummationMap = constructSubChargesMap(estimate, subExpenseTaxMappingMap);
    estimateDTO.setSubChargesSummationMap(subChargesSummationMap);
    return estimateDTO;
  }

  /**
   * Sums sub-component base amounts under the display name of their mapped charge type. Example:
   * two sub-components whose types share the display name 'Rent', with 100 and 50, give {'Rent':
   * 150}. A null estimate or no active components gives an empty map, and components without
   * sub-components are skipped.
   */
  private Map<String, BigDecimal> constructSubChargesMap(Estimate estimate, Map<String, SubExpenseTaxMapping> subExpenseTaxMappingMap) {
    Map<String, BigDecimal> subChargesSummationMap = new HashMap<>();
    if (estimate == null) {
      return subChargesSummationMap;
    }
    List<EstimateComponent> estimateComponents = estimateComponentRepository
        .findByEstimateIdAndIsActiveIsTrue(estimate.getId());
    if (CollectionUtils.isEmpty(estimateComponents)) {
      return subChargesSummationMap;
    }
    for (EstimateComponent estimateComponent : estimateComponents) {
      List<EstimateSubComponent> estimateSubComponents = estimateSubComponentRepository
          .findByEstimateComponentIdAndIsActiveIsTrue(estimateComponent.getId());
      if (CollectionUtils.isEmpty(estimateSubComponents)) {
        continue;
      }
      for (EstimateSubComponent estimateSubComponent : estimateSubComponents) {
        if (subChargesSummationMap.containsKey(subExpenseTaxMappingMap.get(estimateSubComponent.getType()).getDisplayName())) {
          BigDecimal totalSubCharge =
              subChargesSummationMap.get(subExpenseTaxMappingMap.get(estimateSubComponent.getType()).getDisplayName());
          totalSubCharge = totalSubCharge.add(estimateSubComponent.getBaseAmount());
          subChargesSummationMap.put(subExpenseTaxMappingMap.get(estimateSubComponent.getType()).getDisplayName(),
              totalSubCharge);
        } else {
          subChargesSummationMap.put(subExpenseTaxMappingMap.get(estimateSubComponent.getType()).getDisplayName(),
              estimateSubComponent.getBaseAmount());
        }
      }
    }
    return subChargesSummationMap;
  }

  @Override
  public Map<String, EstimateLiteDTO> getLite(List<Long> estimateIds) {
    List<Estimate> estimates = estimateRepository.findByIdInAndIsActiveIsTrue(estimateIds);
    Map<Long, Estimate> estimateMap =
        estimates.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    List<EstimateSubComponentDTO> estimateSubComponents =
        estimateDao.getSubComponents(estimateIds);
    Map<String, EstimateLiteDTO> estimateLiteMap = new HashMap<>();
    MultiValueMap<Long, String> componentCodeMap = new LinkedMultiValueMap<>();
    estimateSubComponents.forEach(subComponent -> {
      Estimate estimate = estimateMap.get(subComponent.getEstimateId());
      EstimateLiteDTO liteDto = get(estimateLiteMap, estimate, subComponent);
      // Component codes are tracked per estimate id, so a component counts once however many
      // charges it has.
      if (CollectionUtils.isEmpty(componentCodeMap.get(estimate.getId()))
          || !componentCodeMap.get(estimate.getId()).contains(subComponent.getComponentCode())) {
        componentCodeMap.add(estimate.getId(), subComponent.getComponentCode());
        liteDto.setNoOfComponents(liteDto.getNoOfComponents() + 1);
      }
      if (!subComponent.getIsFixedCharge()) {
        liteDto.setTotalAdjustmentCharge(
            liteDto.getTotalAdjustmentCharge().add(subComponent.getBaseAmount()));
      }
      liteDto.setTotalOutstandingAmount(
          liteDto.getTotalOutstandingAmount().add(subComponent.getOutstandingAmount()));
      estimateLiteMap.put(estimate.getEstimateNumber(), liteDto);
    });
    return estimateLiteMap;
  }

  @Override
  public List<Estimate> getByEstimateNumberIn(Collection<String> estimateNumberList) {
    return estimateRepository.findByEstimateNumberInAndIsActiveIsTrue(estimateNumberList);
  }

  @Override
  public void saveAll(Collection<Estimate> estimate) {
    estimateRepository.saveAll(estimate);
  }

  @Override
  @Transactional
  public EstimateComponentSummaryDTO getEstimateByComponentCode(ExpenseType expenseType, String componentCode) {
    EstimateComponentSummaryDTO estimateDTO =
        estimateDao.getEstimateByComponentCode(componentCode, expenseType);
    if (estimateDTO != null) {
      EstimateMatching estimateMatching = matchingService
          .getCurrentEstimateMatching(EstimateType.INVOICE, estimateDTO.getEstimateNumber());
      if (estimateMatching != null) {
        estimateDTO.setInvoiceId(estimateMatching.getInvoiceNumber());
        estimateDTO.setInvoiceDate(estimateMatching.getInvoiceDate());
      }
    }
    return estimateDTO;
  }

  @Override
  public void triggerAutoInvoicing(Integer triggerDay, Boolean endOfMonth) {
    long start = System.currentTimeMillis();
    // Reset before the empty check, so a run with no settings reports zero failures.
    autoInvoicingFailedCount.set(0);
    Collection<VendorSettingDTO> settings = vmsClientService.getAllSetting(triggerDay, endOfMonth);
    if (CollectionUtils.isEmpty(settings)) {
      log.info("empty settings for auto invoicing, triggerDay: {}, endOdMonth: {}", triggerDay, endOfMonth);
      return;
    }
    log.info("triggering auto invoicing for settings: {}", settings.stream()
            .map(dto -> dto.getVendorCode().concat("-").concat(dto.getExpenseType().getName())).collect(Collectors.toList()));
    for (VendorSettingDTO setting : settings) {
      AutoInvoiceRequest request =
              fetchOrCreate(setting.getVendorCode(), setting.getExpenseType(), setting.getPeriodSegregation(),
                      setting.getBillingCycle(), setting.getBillingCycleDay(), setting.getRelativeTriggerCycle(),
                      CommonUtils.startOfDayTimestamp(triggerDay, Constants.IST));
      doTriggerForAutoInvoiceRequest(request);
    }
    // Set only when settings were found.
    autoInvoicingRuntime.set(System.currentTimeMillis() - start);
  }

  @Override
  public String triggerAutoInvoicingForVendorExpenseType(String vendorCode, ExpenseType expenseType, Integer triggerDay) {
    log.info("auto estimate trigger vendor-code: {}, expense-type: {}, trigger-day: {}", vendorCode, expenseType, triggerDay);
    VendorSettingDTO setting = vmsClientService.getVendorSetting(vendorCode, expenseType);
    AutoInvoiceRequest request =
            fetchOrCreate(setting.getVendorCode(), setting.getExpenseType(), setting.getPeriodSegregation(),
                    setting.getBillingCycle(), setting.getBillingCycleDay(), setting.getRelativeTriggerCycle(),
                    CommonUtils.startOfDayTimestamp(triggerDay, Constants.IST));
    doTriggerForAutoInvoiceRequest(request);
    return String.format("Invoicing triggered for vendor %s expense type %s", setting.getVendorCode(), setting.getExpenseType());
  }

  @Override
  public String retryAutoInvoicing(String requestId) {
    AutoInvoiceRequest request = invoiceRequestRepository.findById(requestId).orElse(null);
    if (request == null || AutoInvoiceRequestStatus.SUCCESS.equals(request.getStatus())
            || request.getRetryCount() > 4) {
      return "FAILURE";
    }
    request.setStatus(AutoInvoiceRequestStatus.CREATED);
    doTriggerForAutoInvoiceRequest(request);
    return "SUCCESS";
  }

  @Override
  public void doTriggerForAutoInvoiceRequest(AutoInvoiceRequest request) {
    // The attempt is counted before the work starts, so failed attempts also count against the
    // retry limit.
    request.setRetryCount(request.getRetryCount() + 1);
    try {
      markAutoInvoicing(request);
      // Saved before publishing, so the stored request that the consumer reloads by id already
      // holds the codes.
      request = invoiceRequestRepository.save(request);
      // With no codes, the request is saved in CREATED status and nothing is published.
      if (!CollectionUtils.isEmpty(request.getComponentCodes())) {
        publishForConsumption(request);
      }
    } catch (Exception e) {
      log.error("error while processing auto invoicing for vendor-code: {}, expense-type: {}\n error: {}",
              request.getVendorCode(), request.getExpenseType(), ExceptionUtils.getFullStackTrace(e));
      handleFailure(request, AutoInvoiceRequestStatus.MARK_AUTO_INVOICE_FAILED);
      autoInvoicingFailedCount.set(autoInvoicingFailedCount.get() + 1);
    }
  }

  /**
   * Sends the request as JSON, keyed by its id with no explicit partition, and tags it with a
   * payload_type header. The send is asynchronous, and its outcome goes to the handler's listener,
   * which receives this service, the mapper and the repository.
   */
  private void publishForConsumption(AutoInvoiceRequest request) throws Exception {
    RecordHeaders headers = new RecordHeaders();
    headers.add(new RecordHeader("payload_type", "AUTO_INVOICING_HEADER".getBytes()));
    ProducerRecord record =
            new ProducerRecord(autoInvoicingTopic, null, request.getId(),
                    objectMapper.writeValueAsString(request), headers);
    ListenableFuture<SendResult<String, String>> callBack = kafkaTemplate.send(record);
    callBack.addCallback(new AutoInvoicingHandler.KafkaResponseListener(record, this, objectMapper, invoiceRequestRepository));
  }

  /**
   * Always builds and saves a new request in CREATED status with retry count 0. It copies the
   * vendor's billing cycle fields, which segregateByPeriod and markAutoInvoicing read later.
   */
  private AutoInvoiceRequest fetchOrCreate(String vendorCode, ExpenseType expenseType, Boolean periodSegregation, BillingCycle billingCycle,
                                           Integer billingCycleDay, Integer relativeTriggerCycle, Long triggerTimestamp) {
    AutoInvoiceRequest request = AutoInvoiceRequest.builder()
            .expenseType(expenseType)
            .vendorCode(vendorCode)
            .status(AutoInvoiceRequestStatus.CREATED)
            .createdAt(DateTime.now().getMillis())
            .isActive(true)
            .triggerTimestamp(triggerTimestamp)
            .retryCount(0).build();
    request.setBillingCycle(billingCycle);
    request.setBillingCycleDay(billingCycleDay);
    request.setPeriodSegregation(periodSegregation);
    request.setRelativeTriggerCycle(relativeTriggerCycle);
    request = invoiceRequestRepository.save(request);
    return request;
  }

  @Override
  public String resetAutoInvoicing(String requestId) {
    Optional<AutoInvoiceRequest> request = invoiceRequestRepository.findById(requestId);
    if (request.isPresent()) {
      handleFailure(request.get(), AutoInvoiceRequestStatus.FAILED);
      return requestId;
    }
    return "";
  }

  /**
   * The status is set before the billing call, and the request is saved even if that call throws,
   * so the failure status is always stored.
   */
  public void handleFailure(AutoInvoiceRequest request, AutoInvoiceRequestStatus status) {
    try {
      request.setStatus(status);
      expenseBillingClient.resetAutoInvoicing(cacheFactory.getBearerToken(), request.getExpenseType(),
              request.getComponentCodes());
    } catch (Exception e) {
      log.error("error while resetting auto invoice request vendor-code: {}, expense-type: {}\nerror: {}",
              request.getVendorCode(), request.getExpenseType(), ExceptionUtils.getFullStackTrace(e));
    }
    invoiceRequestRepository.save(request);
  }

  /**
   * Pages through billing's eligible components for the vendor using keyset paging. The first call
   * passes a null last id, and each later call passes the largest id of the previous page, 250 at
   * a time, for components created up to the cycle timestamp. It stops at the first empty page.
   */
  private void markAutoInvoicing(AutoInvoiceRequest request) {
    Long lastSeenId = null;
    // The code list is cleared first, so a retry does not append to the codes from an earlier
    // attempt.
    request.setComponentCodes(new ArrayList<>());
    while (true) {
      log.info("mark auto invoice for vendor-code: {}, expense-type: {}", request.getVendorCode(), request.getExpenseType());
      Response<AutoInvoiceRequestDTO> response = expenseBillingClient
              .requestAutoInvoicing(
                      cacheFactory.getBearerToken(), request.getExpenseType(),
                      ExpenseBookFilterDTO.builder()
                              .vendorCodes(Collections.singletonList(request.getVendorCode()))
                              .expenseType(request.getExpenseType())
                              .createdTo(CommonUtils.timestampFilterByBillingCycle(request.getBillingCycle(),
                                      request.getRelativeTriggerCycle(), request.getBillingCycleDay(), Constants.IST))
                              .build(),
                      lastSeenId, 250);
      if (response == null || response.getResponse() == null || CollectionUtils.isEmpty(response.getResponse().getPairs())) {
        return;
      }
      log.info("auto invoice response for vendor-code: {}, expense-type: {}\ncomponents: {}",
              request.getVendorCode(), request.getExpenseType(), response.getResponse().getPairs());
      request.getComponentCodes().addAll(response.getResponse().getPairs().stream().map(AutoInvoiceRequestDTO.IdCodePair::getCode)
              .collect(Collectors.toList()));
      // Example: a page with ids 7, 12 and 9 sets the cursor to 12 for the next call.
      lastSeenId = response.getResponse().getPairs().stream()
              .max((idCodePair, t1) -> (int) (idCodePair.getId() - t1.getId())).get().getId();
    }
  }

  @Override
  public List<EstimateSubComponent> getSubComponents(ExpenseType expenseType,
      String componentCode) {
    return estimateSubComponentRepository.findByComponentCodeAndExpenseType(componentCode, expenseType);
  }

  @Override
  public Estimate get(Long estimateId) {
    return estimateRepository.findByIdAndIsActiveIsTrue(estimateId);
  }

  private EstimateLiteDTO get(Map<String, EstimateLiteDTO> estimateLiteMap, Estimate estimate,
      EstimateSubComponentDTO subComponent) {
    if (estimateLiteMap.containsKey(subComponent.getEstimateNumber())) {
      return estimateLiteMap.get(estimate.getEstimateNumber());
    } else {
      return buildLite(estimate, subComponent);
    }
  }

  /**
   * Counters start at zero. Pre-tax and total amounts are copied from the estimate rather than
   * summed from the rows.
   */
  private EstimateLiteDTO buildLite(Estimate estimate, EstimateSubComponentDTO subComponent) {
    EstimateLiteDTO liteDTO = new EstimateLiteDTO();
    liteDTO.setEstimateNumber(estimate.getEstimateNumber());
    liteDTO.setVendorCode(estimate.getVendorCode());
    liteDTO.setVendorName(estimate.getVendorName());
    liteDTO.setBilledFrom(estimate.getBilledFrom());
    liteDTO.setBilledTo(estimate.getBilledTo());
    liteDTO.setNoOfComponents(0L);
    liteDTO.setTotalAdjustmentCharge(BigDecimal.ZERO);
    liteDTO.setPreTaxAmount(estimate.getBaseAmount());
    liteDTO.setTotalOutstandingAmount(BigDecimal.ZERO);
    liteDTO.setTotalAmount(estimate.getTotalAmount());
    return liteDTO;
  }

  /**
   * Component count and adjustment come from the lite totals, and total GST is the sum of the four
   * tax parts.
   */
  private List<EstimateReportDTO> convertToReportDtos(List<Estimate> estimates,
      Map<String, EstimateLiteDTO> estimateLiteMap, Map<String, EstimateMatching> estimateMatchingMap) {
    List<EstimateReportDTO> reportDTOS = new ArrayList<>(0);
    estimates.forEach(estimate -> {
      EstimateLiteDTO liteDTO = estimateLiteMap.get(estimate.getEstimateNumber());
      EstimateReportDTO reportDTO = new EstimateReportDTO();
      reportDTO.setEstimateNumber(estimate.getEstimateNumber());
      reportDTO.setExpenseType(estimate.getExpenseType());
      reportDTO.setEstimateType(EstimateType.INVOICE);
      reportDTO.setVendorName(estimate.getVendorName());
      reportDTO.setVendorCode(estimate.getVendorCode());
      reportDTO.setInvoiceId(null);
      reportDTO.setCreatedTimestamp(estimate.getCreatedTimestamp());
      reportDTO.setBilledFrom(estimate.getBilledFrom());
      reportDTO.setBilledTo(estimate.getBilledTo());
      reportDTO.setNumberOfComponents(liteDTO.getNoOfComponents());
      reportDTO.setTotalAdjustmentCharge(liteDTO.getTotalAdjustmentCharge());
      reportDTO.setPreTaxAmount(estimate.getBaseAmount());
      reportDTO.setTotalGst(getGst(estimate));
      reportDTO.setTotalAmount(estimate.getTotalAmount());
      reportDTO.setDueDate(estimate.getDueDate());
      reportDTO.setStatus(estimate.getStatus());
      reportDTO.setInvoiceId(estimate.getActualNumber());
      reportDTO.setCreatedTimestamp(estimate.getActualDate());
      reportDTOS.add(reportDTO);
    });
    return reportDTOS;
  }

  @Override
  @Transactional
  public void approve(List<String> estimateNumbers) {
    List<Estimate> estimates =
        estimateRepository.findByEstimateNumberInAndIsActiveIsTrue(estimateNumbers);
    List<EstimateStateApproval> stateApprovals = estimateStateService.getAll(EntityType.APINVOICE);
    log.info("Validating access for status change for estimates {}", estimateNumbers);
    // Every estimate is checked before any is changed, so one failing check stops the whole batch.
    estimates.forEach(est -> estimateStateService.validateStateChange(stateApprovals, est));
    // Previous statuses are captured before any change, so that vendor notifications fire only for
    // estimates that newly reach vendor approval.
    Map<String, EstimateStatus> fromStatusMap = estimates.stream()
        .collect(Collectors.toMap(BaseEstimateEntity::getEstimateNumber, BaseEstimateEntity::getStatus));
    // This one-step change is recorded under the current user and saved. The automatic steps below
    // are recorded under 'System'.
    estimates = doChangeStatus(estimates);
    Set<String> vendorCodes =
        estimates.stream().map(BaseEstimateEntity::getVendorCode).collect(Collectors.toSet());
    Set<ExpenseType> expenseTypes =
        estimates.stream().map(BaseEstimateEntity::getExpenseType).collect(Collectors.toSet());
    List<VendorSettingDTO> settings = vmsClientService.getVendorSettings(vendorCodes, expenseTypes);
    // Settings are keyed by vendor and expense type; two settings with the same key make toMap
    // throw.
    Map<String, VendorSettingDTO> settingMap = settings.stream()
        .collect(Collectors.toMap(
            (vsd) -> CommonUtils.buildKey(vsd.getVendorCode(), vsd.getExpenseType()),
            Function.identity()));
    List<EntityAction> entityActions = new ArrayList<>(0);
    Long currentTime = DateTime.now().getMillis();
    for (Estimate estimate : estimates) {
      entityActions.addAll(checkForAutoStateChange(estimate, settingMap.get(CommonUtils.buildKey(estimate))));
      if (EstimateStatus.APPROVED.equals(estimate.getStatus())) {
        // Non-rent estimates get their due date on approval: the actual date, or now when it is
        // absent, plus the credit period in days, or zero days if unset. Example: a credit period
        // of 30 gives 30 days after the actual date. Rent estimates keep the due date set at
        // creation.
        if (!(ExpenseType.getAllRentExpenseTypes().contains(estimate.getExpenseType()))) {
          estimate.setDueDate(new DateTime(Optional.ofNullable(estimate.getActualDate()).orElse(currentTime))
              .plusDays(estimate.getCreditPeriod() != null ? estimate.getCreditPeriod().intValue() : 0)
              .getMillis());
        }
      }
    }
    // Saved before ledger, notification and billing calls, so each of those sees the final
    // statuses.
    estimateRepository.saveAll(estimates);
    recordSystemTransitions(entityActions);
    createVendorNotificationTask(estimates, fromStatusMap);
    markComponentAsBilled(estimates);
  }

  /**
   * Sum of all four tax parts.
   */
  private BigDecimal getGst(Estimate estimate) {
    return estimate.getIgst().add(estimate.getCgst()).add(estimate.getSgst()).add(estimate.getUgst());
  }

  /**
   * The keys must match the strings getSummary uses.
   */
  private Map<String, EstimateSummaryDTO> buildEmptyResponseMap() {
    Map<String, EstimateSummaryDTO> estimateSummaryDTOMap = new HashMap<>();
    estimateSummaryDTOMap.put("TOTAL", new EstimateSummaryDTO("TOTAL"));
    estimateSummaryDTOMap.put("APPROVAL PENDING", new EstimateSummaryDTO("APPROVAL PENDING"));
    estimateSummaryDTOMap.put("APPROVED", new EstimateSummaryDTO("APPROVED"));
    estimateSummaryDTOMap.put("REJECTED", new EstimateSummaryDTO("REJECTED"));
    return estimateSummaryDTOMap;
  }

  private void updateSummmary(EstimateSummaryDTO source, EstimateSummaryDTO target) {
    target.setAmount(target.getAmount().add(source.getAmount()));
    target.setCount(target.getCount() + source.getCount());
  }

  /**
   * Loads the components of all estimates in one query and groups them by estimate id. For each
   * APPROVED estimate it makes one billing call that sets its components to BILLED with each
   * code's base amount, leaving the billing flag untouched.
   */
  private void markComponentAsBilled(List<Estimate> estimates) {
    if (CollectionUtils.isEmpty(estimates)) {
      return;
    }
    List<Long> estimateIds =
        estimates.stream().map(BaseEntity::getId).collect(Collectors.toList());
    List<EstimateComponent> estimateComponentsAll =
        estimateComponentRepository.findByEstimateIdInAndIsActiveIsTrue(estimateIds);
    if (CollectionUtils.isEmpty(estimateComponentsAll)) {
      return;
    }
    Map<Long, List<EstimateComponent>> estimateComponentMap = estimateComponentsAll.stream()
        .collect(Collectors.groupingBy(
            EstimateComponent::getEstimateId, HashMap::new, Collectors.toCollection(ArrayList::new)));
    estimates.forEach(estimate -> {
      if (!EstimateStatus.APPROVED.equals(estimate.getStatus())) {
        return;
      }
      List<EstimateComponent> estimateComponents = estimateComponentMap.get(estimate.getId());
      if (CollectionUtils.isEmpty(estimateComponents)) {
        return;
      }
      List<String> componentCodes = new ArrayList<>(0);
      Map<String, BigDecimal> componentCodesToAmount = new HashMap<>(0);
      estimateComponents.forEach(estimateComponent -> {
        componentCodes.add(estimateComponent.getComponentCode());
        componentCodesToAmount.put(estimateComponent.getComponentCode(), estimateComponent.getBaseAmount());
      });
      ComponentRequestDTO componentRequestDTO =
          ComponentRequestDTO.builder()
              .componentCodes(componentCodes)
              .componentCodeToAmount(componentCodesToAmount)
              .changeStatus(true)
              .toStatus(BookStatus.BILLED)
              .changeBillingFlag(false)
              .build();
      changeStatusAndBillingFlag(componentRequestDTO, estimate.getExpenseType());
    });
  }

  /**
   * Notifies only when an estimate crosses the vendor approval order. Example: with that order at
   * 3, a move from 2 to 4 queues a notification, while a move from 3 to 4 does not.
   */
  private void createVendorNotificationTask(List<Estimate> estimates,
      Map<String, EstimateStatus> fromStatusMap) {
    int vendorApprovalOrder = EstimateStatus.PENDING_VENDOR_APPROVAL.getOrder();
    estimates
    .stream().filter(estimate -> fromStatusMap.get(estimate.getEstimateNumber()).getOrder() < vendorApprovalOrder
        && estimate.getStatus().getOrder() >= vendorApprovalOrder)
    .forEach(estimate -> notificationService.createVendorNotificationTask(estimate.getEstimateNumber()));
  }

  /**
   * A new estimate starts before vendor approval, so this fires only if automatic steps carried it
   * to vendor approval or beyond.
   */
  private void createVendorNotificationTaskOnCreation(EstimateDTO estimateDTO){
    int vendorApprovalOrder = EstimateStatus.PENDING_VENDOR_APPROVAL.getOrder();
    if(estimateDTO.getStatus().getOrder() >= vendorApprovalOrder){
      notificationService.createVendorNotificationTask(estimateDTO.getEstimateNumber());
    }
  }

  /**
   * Advances the status one step at a time while CommonUtils allows an automatic change for the
   * current status and settings, adding one ledger action per step. It stops when the change is
   * not allowed or there is no next status. The estimate is changed in place, and callers save it
   * and record the actions.
   */
  private List<EntityAction> checkForAutoStateChange(Estimate estimate,
      VendorSettingDTO vendorSettingDTO) {
    EstimateStatus fromStatus = estimate.getStatus();
    List<EntityAction> entityActions = new ArrayList<>(0);
    if (!CommonUtils
        .autoStatusChange(fromStatus, vendorSettingDTO, estimate, estimate.getInvoiceType())) {
      return entityActions;
    }
    EstimateStatus toStatus = CommonUtils.getNextStatus(estimate.getStatus());
    if (toStatus == null) {
      return entityActions;
    }
    estimate.setStatus(toStatus);
    entityActions.add(buildActionLedger(estimate.getEstimateNumber(), fromStatus, toStatus));
    entityActions.addAll(checkForAutoStateChange(estimate, vendorSettingDTO));
    return entityActions;
  }

  /**
   * Moves each estimate to its next status, skipping any with none. All transitions are recorded
   * in one call, and the saved entities are returned.
   */
  private List<Estimate> doChangeStatus(List<Estimate> estimates) {
    List<EntityAction> entityActions = new ArrayList<>(0);
    estimates.forEach((estimate) -> {
      EstimateStatus toStatus = CommonUtils.getNextStatus(estimate.getStatus());
      if(toStatus != null){
        entityActions.add(buildActionLedger(estimate.getEstimateNumber(), estimate.getStatus(),
                toStatus));
        estimate.setStatus(toStatus);
      }
    });
    entityApprovalService.recordTransitions(entityActions);
    return estimateRepository.saveAll(estimates);
  }

  private Estimate get(String estimateNumber, boolean failFast) {
    Estimate estimate = estimateRepository.findByEstimateNumberAndIsActiveIsTrue(estimateNumber);
    if (estimate == null && failFast) {
      throw new ExpenseInvoicingException("No Estimate exists with number " + estimateNumber);
    }
    return estimate;
  }

  /**
   * Shortcut for estimate transitions; every transition is also logged.
   */
  private EntityAction buildActionLedger(String estimateNumber, EstimateStatus fromStatus,
      EstimateStatus toStatus) {
    return buildActionLedger(EntityType.APINVOICE, estimateNumber, fromStatus.name(),
        toStatus.name());
  }

  private EntityAction buildActionLedger(EntityType entityType, String estimateNumber,
      String fromStatus, String toStatus) {
    log.info("Changing status of entity {} from {} to {}", estimateNumber, fromStatus, toStatus);
    return EntityAction.builder().entityType(entityType).entityCode(estimateNumber)
        .fromStateCode(fromStatus)
        .toStateCode(toStatus).build();
  }

  @Override
  @Transactional
  public void reject(String estimateNumber, String reason) {
    if (StringUtils.isEmpty(estimateNumber) || StringUtils.isEmpty(reason)) {
      throw new ExpenseInvoicingException("Invalid request Parameters");
    }
    Estimate estimate = getByEstimateNumber(estimateNumber, true);
    estimateStateService.validateStateChange(estimate.getExpenseType(), estimate.getStatus());
    EstimateStatus fromStatus = estimate.getStatus();
    List<EntityAction> entityActions = new ArrayList<>();
    estimate.setStatus(EstimateStatus.REJECTED);
    // From hard copy matching or any later status, the current matching is also marked
    // ESTIMATE_REJECTED with its own ledger entry; if there is no matching, this step is skipped.
    if (fromStatus.getOrder() >= EstimateStatus.PENDING_HARD_COPY_MATCHING.getOrder()) {
      EstimateMatching estimateMatching = matchingService
          .getCurrentEstimateMatching(EstimateType.INVOICE, estimateNumber);
      if(estimateMatching != null) {
        entityActions.add(
                buildActionLedger(EntityType.ESTIMATE_MATCHING, estimateMatching.getId().toString(),
                        estimateMatching.getStatus().name(), EstimateMatchingStatus.ESTIMATE_REJECTED.name())
        );
        estimateMatching.setStatus(EstimateMatchingStatus.ESTIMATE_REJECTED);
        matchingService.save(estimateMatching);
      }
    }
    estimate.setRemarks(reason);
    entityActions.add(buildActionLedger(EntityType.APINVOICE, estimate.getEstimateNumber(),
        fromStatus.name(), EstimateStatus.REJECTED.name()));
    // Both ledger entries go in one call, with the matching entry first.
    entityApprovalService.recordTransitions(entityActions);
    List<EstimateComponent> components = estimateComponentService.getComponents(estimate.getId());
    components.forEach(component -> component.setStatus(EstimateComponentStatus.REJECTED));
    estimateComponentService.save(components);
    List<String> componentCodes = components.stream()
        .map(EstimateComponent::getComponentCode)
        .collect(Collectors.toList());
    // The billing call is skipped when the estimate has no components.
    if (!CollectionUtils.isEmpty(components)) {
      ComponentRequestDTO componentRequestDTO =
          new ComponentRequestDTO();
      componentRequestDTO.setComponentCodes(componentCodes);
      componentRequestDTO.setChangeStatus(true);
      componentRequestDTO.setToStatus(BookStatus.READY_FOR_BILLING);
      componentRequestDTO.setChangeBillingFlag(false);
      expenseBillingClient
          .changeComponentStatusAndBillingFlag(cacheFactory.getBearerToken(),
              estimate.getExpenseType(), componentRequestDTO);
    }
    notificationService.createRejectionNotificationTask(estimate, fromStatus);
  }

  @Override
  public void updateSubComponents(Note note, List<NoteComponent> noteComponents,
      List<NoteSubComponent> noteSubComponents, boolean resetBalance) {
    Map<Long, NoteComponent> noteComponentIdMap = noteComponents.stream()
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    Estimate estimate = estimateRepository.findByEstimateNumberAndIsActiveIsTrue(note.getEstimateNumber());
    List<EstimateComponent> components =
        estimateComponentRepository
            .findByEstimateIdAndIsActiveIsTrue(estimate.getId());
    Map<Long, EstimateComponent> estimateComponentMap = components
    .stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

    List<EstimateSubComponent> estimateSubComponents =
        estimateSubComponentRepository
        .findByEstimateComponentIdInAndIsActiveIsTrue(
            components
            .stream().map(BaseEntity::getId).collect(Collectors.toList()));

    noteSubComponents.forEach(noteSubComponent -> {
      EstimateSubComponent estimateSubComponent =
          findRespectiveEstimateSubcomponentForNoteSubComponent(estimateSubComponents, noteSubComponent, estimateComponentMap, noteComponentIdMap);
      if (estimateSubComponent != null) {
        BigDecimal difference;
        if (resetBalance) {
          difference=noteSubComponent.getBaseAmount().negate();
        } else {
          difference = noteSubComponent.getBaseAmount();
        }
        estimateSubComponent.setOutstandingAmount(difference.add(estimateSubComponent.getOutstandingAmount()));
          EstimateComponent estimateComponent = estimateComponentMap.get(estimateSubComponent.getEstimateComponentId());
          estimateComponent.setOutstandingAmount(estimateComponent.getOutstandingAmount().add(difference));
          // A component whose outstanding becomes exactly zero is marked REJECTED.
          if(estimateComponent.getOutstandingAmount().compareTo(BigDecimal.ZERO) == 0){
            estimateComponent.setStatus(EstimateComponentStatus.REJECTED);
          }
      } else {
        // With no matching charge type, a new sub-component is added under the component whose
        // code matches the note component. It has zero base and taxes and carries the whole
        // difference as outstanding. If no component matches either, that note sub-component is
        // not applied.
        EstimateComponent estimateComponent = components
            .stream()
            .filter(component -> component.getComponentCode().equals(
                noteComponentIdMap.get(noteSubComponent.getNoteComponentId()).getComponentCode()))
            .findFirst().orElse(null);
        if(estimateComponent != null) {
          EstimateSubComponent newEstimateSubComponent = new EstimateSubComponent();
          newEstimateSubComponent.setEstimateComponentId(estimateComponent.getId());
          newEstimateSubComponent.setType(noteSubComponent.getType());
          newEstimateSubComponent.setIsFixedCharge(noteSubComponent.getIsFixedCharge());
          // baseAmount is 0; the whole note amount goes to the outstanding amount
          newEstimateSubComponent.setBaseAmount(BigDecimal.ZERO);
          BigDecimal difference = resetBalance ? noteSubComponent.getBaseAmount().negate()
              : noteSubComponent.getBaseAmount();
          newEstimateSubComponent.setOutstandingAmount(difference);
          estimateComponent.setOutstandingAmount(estimateComponent.getOutstandingAmount().add(difference));
          newEstimateSubComponent.setCgst(BigDecimal.ZERO);
          newEstimateSubComponent.setSgst(BigDecimal.ZERO);
          newEstimateSubComponent.setUgst(BigDecimal.ZERO);
          newEstimateSubComponent.setIgst(BigDecimal.ZERO);
          newEstimateSubComponent.setTotalAmount(BigDecimal.ZERO);
          estimateSubComponents.add(newEstimateSubComponent);
        }
      }
    });
    // Both full lists are saved, including untouched rows and any new sub-components.
    estimateSubComponentRepository.saveAll(estimateSubComponents);
    estimateComponentRepository.saveAll(components);
  }

  /**
   * Returns the first estimate sub-component with the same component code and type, or null.
   */
  private EstimateSubComponent findRespectiveEstimateSubcomponentForNoteSubComponent(
      List<EstimateSubComponent> estimateSubComponents, NoteSubComponent noteSubComponent,
      Map<Long, EstimateComponent> estimateComponentMap, Map<Long, NoteComponent> noteComponentIdMap) {
    return estimateSubComponents.stream()
        .filter(estimateSubComponent ->
                    estimateComponentMap.get(estimateSubComponent.getEstimateComponentId()).getComponentCode()
                        .equals(noteComponentIdMap.get(noteSubComponent.getNoteComponentId()).getComponentCode()) &&
                    estimateSubComponent.getType().equals(noteSubComponent.getType()))
        .findFirst().orElse(null);
    }

  /**
   * Inner class, so it reads the outer repository and getLite. Each instance sends one aggregated
   * notification for one status and expense type.
   */
  public class AsyncNotificationSender implements Runnable {

    private EstimateStatus status;
    private ExpenseType expenseType;
    private NotificationService notificationService;

    public AsyncNotificationSender(EstimateStatus status, ExpenseType expenseType,
        NotificationService notificationService) {
      this.status = status;
      this.expenseType = expenseType;
      this.notificationService = notificationService;
    }

    @Override
    public void run() {
      // Only estimate ids are loaded here; getLite then loads the estimates and their
      // sub-components in batch.
      List<Long> estimateIds =
          estimateRepository.findIdByExpenseTypeAndStatus(expenseType, status);
      if (CollectionUtils.isEmpty(estimateIds)) {
        log.info("No estimates found to send mail for {} {}", expenseType, status);
        return;
      }
      Map<String, EstimateLiteDTO> estimateLiteMap = EstimateServiceImpl.this.getLite(estimateIds);
      notificationService.sendAggregatedNotification(status, expenseType, estimateLiteMap);
    }
  }

}
