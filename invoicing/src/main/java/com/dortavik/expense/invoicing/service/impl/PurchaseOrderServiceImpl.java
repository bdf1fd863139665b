/*
 * Manages the purchase order lifecycle: creating and editing orders and their line components,
 * recording goods receipts (GRNs), moving orders through approval statuses, and turning entities
 * into response DTOs. Writes run through upsertPurchaseOrder, which builds components, recomputes
 * totals and terms and then saves, while GRN methods (shareGrn, updateGrn) and forceCloseComponent
 * lower each component's open quantity and close the whole order once isClosed holds. Components
 * linked to a purchase request line keep that line's open, received and damaged quantities in
 * step, so every path that changes an order quantity also adjusts the request line. All status
 * moves go through changeStatus, which records a ledger entry and only lets the status order
 * increase.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.dao.mysql.PurchaseOrderDAO;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.ItemHistoryDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualEstimateLineItemExtendedDTO;
import com.dortavik.expense.invoicing.dto.procurement.AdvancePaymentTermsDTO;
import com.dortavik.expense.invoicing.dto.procurement.GrnDTO;
import com.dortavik.expense.invoicing.dto.procurement.NonAdvanceTermsDTO;
import com.dortavik.expense.invoicing.dto.procurement.PaymentSlabDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderComponentLiteDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderComponentRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderComponentResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderFilterResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.TermsDTO;
import com.dortavik.expense.invoicing.dto.rfq.SpocDetailDTO;
import com.dortavik.expense.invoicing.entity.mysql.AdvancePaymentTerms;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.GRN;
import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateComponent;
import com.dortavik.expense.invoicing.entity.mysql.NonAdvancePaymentTerms;
import com.dortavik.expense.invoicing.entity.mysql.PaymentSlab;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrderComponent;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrderComponentAttribute;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrderTerms;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestComponent;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEstimateEntity;
import com.dortavik.expense.invoicing.entity.mysql.rfq.SpocDetail;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.InvoiceType;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.AdvancePaymentTermRepository;
import com.dortavik.expense.invoicing.repository.mysql.GrnRepository;
import com.dortavik.expense.invoicing.repository.mysql.NonAdvancePaymentTermRepository;
import com.dortavik.expense.invoicing.repository.mysql.PurchaseOrderComponentRepository;
import com.dortavik.expense.invoicing.repository.mysql.PurchaseOrderRepository;
import com.dortavik.expense.invoicing.repository.mysql.rfq.SpocDetailRepository;
import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.expense.invoicing.service.GSTService;
import com.dortavik.expense.invoicing.service.ManualEstimateHelperService;
import com.dortavik.expense.invoicing.service.PurchaseOrderService;
import com.dortavik.expense.invoicing.service.PurchaseRequestService;
import com.dortavik.expense.invoicing.service.RemarkService;
import com.dortavik.expense.invoicing.service.SequenceService;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.service.VmsClientService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.meta.dtos.GstDetailsDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class PurchaseOrderServiceImpl implements PurchaseOrderService {

  /**
   * Used only to log swallowed notification failures and JSON mapping errors before they are
   * rethrown as ExpenseInvoicingException.
   */
  private static final Logger log = LoggerFactory.getLogger(PurchaseOrderServiceImpl.class);
  @Autowired
  private PurchaseRequestService purchaseRequestService;
  @Autowired
  private VmsClientService vmsClientService;
  @Autowired
  private PurchaseOrderRepository purchaseOrderRepository;
  @Autowired
  private PurchaseOrderDAO purchaseOrderDAO;
  /**
   * Supplies the state details whose GSTIN is copied onto the order in
   * setPurchaseOrderBasicDetails.
   */
  @Autowired
  private StateCacheService stateCacheService;
  @Autowired
  private GrnRepository grnRepository;
  @Autowired
  private SequenceService sequenceService;
  @Autowired
  private RemarkService remarkService;
  @Autowired
  private GSTService gstService;
  @Autowired
  private AdvancePaymentTermRepository advancePaymentTermRepository;
  @Autowired
  private PurchaseOrderComponentRepository purchaseOrderComponentRepository;
  @Autowired
  private NonAdvancePaymentTermRepository nonAdvancePaymentTermRepository;
  @Autowired private DocumentService documentService;
  @Autowired private EntityApprovalService entityApprovalService;
  /**
   * Maps an expense component to its ExpenseType, which feeds code generation and response DTOs,
   * and turns delivery location codes into addresses for the lite component view.
   */
  @Autowired private ICacheFactory cacheFactory;
  @Autowired private ScheduleTaskService scheduleTaskService;
  @Autowired private SpocDetailRepository spocDetailRepository;
  @Autowired private NotificationService notificationService;
  /**
   * Looks up manual estimates by number so updateGrn can refuse an invoice number that a manual
   * invoice already uses.
   */
  @Autowired private ManualEstimateHelperService manualEstimateHelperService;

  @Override
  @Transactional
  public PurchaseOrderResponseDTO getByCode(String code) {
    PurchaseOrder purchaseOrder = purchaseOrderRepository.findByCodeAndIsActiveIsTrue(code);
    return convert(purchaseOrder);
  }

  @Override
  @Transactional
  public void forceCloseComponent(Long id, Boolean changeOpenPR) {
    PurchaseOrderComponent purchaseOrderComponent =
        purchaseOrderComponentRepository.findById(id).orElse(null);
    if (purchaseOrderComponent == null) {
      throw new ExpenseInvoicingException("Invalid id");
    }
    // Force closing is only allowed on approved orders; a second force close on the same component
    // is refused below.
    if (!PurchaseOrderStatus.APPROVED.equals(purchaseOrderComponent.getPurchaseOrder().getStatus())) {
      throw new ExpenseInvoicingException("PO not approved yet");
    }
    if (BooleanUtils.isTrue(purchaseOrderComponent.getForceClose())) {
      throw new ExpenseInvoicingException("PO component already force closed");
    }
    // The flag has to be set before isClosed runs, because isClosed treats a force-closed
    // component as done; otherwise the last open component could never close the order this way.
    purchaseOrderComponent.setForceClose(true);
    if (isClosed(purchaseOrderComponent)) {
      changeStatus(purchaseOrderComponent.getPurchaseOrder(), PurchaseOrderStatus.CLOSED);
    }
    // With changeOpenPR true, the component's open quantity goes back to the request line.
    // Example: request open 2, component open 5 gives request open 7.
    if (BooleanUtils.isTrue(changeOpenPR)) {
      PurchaseRequestComponent purchaseRequestComponent =
          purchaseOrderComponent.getPurchaseRequestComponent();
      if (purchaseRequestComponent != null) {
        purchaseRequestComponent
            .getQuantity()
            .setOpen(
                purchaseRequestComponent
                    .getQuantity()
                    .getOpen()
                    .add(purchaseOrderComponent.getOpenQuantity()));
      }
    }
    PurchaseOrder purchaseOrder = purchaseOrderComponent.getPurchaseOrder();
    // The notification is best effort: any exception is caught and logged, so a failed send never
    // rolls back the force close above.
    try {
      notificationService.sendPoForceCloseNotification(
          Collections.singletonList(purchaseOrder.getCreatedBy()),
          purchaseOrder.getCode(),
          purchaseOrder.getExpenseComponent(),
          new DateTime(purchaseOrder.getCreatedTimestamp()).toString(),
          purchaseOrderComponent.getItemCode(),
          purchaseOrderComponent.getItemName(),
          purchaseOrderComponent.getQuantity().toPlainString(),
          purchaseOrderComponent
              .getQuantity()
              .subtract(purchaseOrderComponent.getOpenQuantity())
              .toPlainString(),
          purchaseOrderComponent.getOpenQuantity().toPlainString(),
          UserContext.current().getEmail());
    } catch (Exception e) {
      log.error("Error for {} {} {} ", purchaseOrder.getCode(), purchaseOrderComponent.getId().toString(), ExceptionUtils.getFullStackTrace(e));
    }
  }

  @Override
  @Transactional
  public PurchaseOrder getEntityByCode(String code) {
    return purchaseOrderRepository.findByCodeAndIsActiveIsTrue(code);
  }

  /**
   * An empty component list gives a new order an empty orderComponentMap in upsertPurchaseOrder,
   * and revision numbering starts at 0 so the first edit after approval makes it 1.
   */
  private PurchaseOrder getNewPurchaseOrder() {
    PurchaseOrder purchaseOrder = new PurchaseOrder();
    purchaseOrder.setPurchaseOrderComponents(Collections.emptyList());
    purchaseOrder.setRevisionNumber(0);
    return purchaseOrder;
  }

  /**
   * Starts with no attributes, so buildAttribute creates each attribute fresh, and with forceClose
   * false.
   */
  private PurchaseOrderComponent getNewPurchaseOrderComponent() {
    PurchaseOrderComponent purchaseOrderComponent = new PurchaseOrderComponent();
    purchaseOrderComponent.setPurchaseOrderComponentAttributes(Collections.emptyList());
    purchaseOrderComponent.setForceClose(false);
    return purchaseOrderComponent;
  }

  @Override
  public void createPdfGenerationTask(PurchaseOrder purchaseOrder) {
    if (purchaseOrder
        .getStatus()
        .equals(PurchaseOrderStatus.PENDING_PDF_CREATION)) {
      ScheduleTask scheduleTask = new ScheduleTask();
      scheduleTask.setTaskType(TaskType.EXPENSE_PROCUREMENT_PDF_GENERATION);
      scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
      scheduleTask.setHandlerClass("purchaseOrderPdfCreationHandler");
      scheduleTask.setPayload(purchaseOrder.getCode());
      scheduleTaskService.create(scheduleTask);
    }
  }

  @Override
  public void createRejectionTask(PurchaseOrder purchaseRequest, StatusAction action) {
    if (purchaseRequest
            .getStatus()
            .equals(PurchaseOrderStatus.REJECTED) &&
            action.equals(StatusAction.REJECT)) {
      ScheduleTask scheduleTask = new ScheduleTask();
      scheduleTask.setTaskType(TaskType.EXPENSE_PROCUREMENT_REJECTION_NOTIFICATION);
      scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
      scheduleTask.setHandlerClass("procurementRejectionHandler");
      scheduleTask.setPayload(EntityType.PURCHASE_ORDER + "," + purchaseRequest.getCode());
      scheduleTaskService.create(scheduleTask);
    }
  }

  @Override
  @Transactional
  public void upsertPurchaseOrder(PurchaseOrderRequestDTO purchaseOrderRequestDTO) {
    // A blank or null code means create; any non-blank code means update, and an update with an
    // unknown code leaves purchaseOrder null, so the next getStatus call fails.
    boolean isUpdate = StringUtils.isNotBlank(purchaseOrderRequestDTO.getCode());
    validatePayload(purchaseOrderRequestDTO);
    PurchaseOrder purchaseOrder =
        isUpdate
            ? purchaseOrderRepository.findByCodeAndIsActiveIsTrue(
                purchaseOrderRequestDTO.getCode())
            : getNewPurchaseOrder();
    // On create the sequence is advanced here to build a new code; on update the existing code is
    // kept.
    String poCode = isUpdate ? purchaseOrderRequestDTO.getCode() : generateCode(
        cacheFactory.getExpenseType(purchaseOrderRequestDTO.getExpenseComponent()));
    // The prior status is captured now because setPurchaseOrderBasicDetails overwrites it; the
    // revision bump below depends on this old value.
    PurchaseOrderStatus fromStatus = purchaseOrder.getStatus();
    // Orders waiting for PDF creation or vendor approval cannot be edited; for a new order
    // fromStatus is null and the check is skipped.
    if (isUpdate
        && Sets.newHashSet(
                PurchaseOrderStatus.PENDING_PDF_CREATION,
                PurchaseOrderStatus.PENDING_VENDOR_APPROVAL)
            .contains(fromStatus)) {
      throw new ExpenseInvoicingException("Cannot edit PO in current state");
    }
    // The code must be set before setPurchaseOrderBasicDetails, since the approval ledger entry it
    // records is keyed by this code.
    purchaseOrder.setCode(poCode);
    // Loads every referenced purchase request line in one call and keys it by id; components
    // without a request id are filtered out and later take their item details from the request.
    Map<Long, PurchaseRequestComponent> requestComponentMap =
        purchaseRequestService
            .getLineItemByIds(
                purchaseOrderRequestDTO.getPurchaseOrderComponents().stream()
                    .map(PurchaseOrderComponentRequestDTO::getPurchaseRequestComponentId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()))
            .stream()
            .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    Map<Long, PurchaseOrderComponent> orderComponentMap =
        purchaseOrder.getPurchaseOrderComponents()
            .stream()
            .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    // Components are built before the basic details because the totals loop in
    // setPurchaseOrderBasicDetails reads the components now set on the order.
    purchaseOrder.setPurchaseOrderComponents(
        buildComponents(
            isUpdate,
            purchaseOrder,
            purchaseOrderRequestDTO.getPurchaseOrderComponents(),
            orderComponentMap,
            requestComponentMap)
    );
    setPurchaseOrderBasicDetails(purchaseOrder, purchaseOrderRequestDTO);
    setPurchaseOrderTerms(purchaseOrder, purchaseOrderRequestDTO.getTerms());
    // When no component is linked to a purchase request line, requester contact details are
    // required and saved as a new SpocDetail, which later authorises GRN sharing in
    // validateGrnDetails.
    if (purchaseOrder.getPurchaseOrderComponents().stream()
        .filter(purchaseOrderComponent ->
            purchaseOrderComponent.getPurchaseRequestComponent() != null)
        .findFirst()
        .orElse(null) == null) {
      if (purchaseOrderRequestDTO.getRequester() == null) {
        throw new ExpenseInvoicingException("Please send requester details");
      }
      SpocDetail spocDetail = SpocDetail.builder()
          .contactNumber(purchaseOrderRequestDTO.getRequester().getContactNumber())
          .email(purchaseOrderRequestDTO.getRequester().getEmail())
          .name(purchaseOrderRequestDTO.getRequester().getName())
          .location(purchaseOrderRequestDTO.getRequester().getLocation())
          .department(purchaseOrderRequestDTO.getRequester().getDepartment())
          .lineOfBusiness(purchaseOrderRequestDTO.getRequester().getLineOfBusiness())
          .build();
      spocDetail = spocDetailRepository.save(spocDetail);
      purchaseOrder.setRequesterDetail(spocDetail);
    }
    // Only documents without an entity identifier are associated, so ones already tied to an
    // entity are left as they are.
    if (!CollectionUtils.isEmpty(purchaseOrderRequestDTO.getDocuments())) {
      documentService.associateDocuments(
          purchaseOrderRequestDTO.getDocuments().stream()
              .filter(doc -> StringUtils.isBlank(doc.getEntityIdentifier()))
              .collect(Collectors.toList()),
          poCode);
    }
    // Remarks follow the same rule as documents: only those not yet tied to an entity are linked
    // to this order's code.
    if (!CollectionUtils.isEmpty(purchaseOrderRequestDTO.getRemarks())) {
      remarkService.associateDocuments(
          purchaseOrderRequestDTO.getRemarks().stream()
              .filter(doc -> StringUtils.isBlank(doc.getEntityIdentifier()))
              .collect(Collectors.toList()),
          poCode);
    }
    // Editing an approved order counts as a revision: the revision date becomes now and the number
    // goes up by one, for example from 2 to 3.
    if (PurchaseOrderStatus.APPROVED.equals(fromStatus)) {
      purchaseOrder.setRevisionDate(DateTime.now().getMillis());
      purchaseOrder.setRevisionNumber(purchaseOrder.getRevisionNumber() + 1);
    }
    // The payment term entities are saved before the order itself so the order's save refers to
    // stored term rows.
    if (purchaseOrder.getTerms().getNonAdvancePaymentTerms() != null) {
      nonAdvancePaymentTermRepository.save(purchaseOrder.getTerms().getNonAdvancePaymentTerms());
    }
    if (purchaseOrder.getTerms().getAdvancePaymentTerms() != null) {
      advancePaymentTermRepository.save(purchaseOrder.getTerms().getAdvancePaymentTerms());
    }
    purchaseOrderRepository.save(purchaseOrder);
  }

  @Override
  @Transactional
  public Map<String, EstimateSummaryDTO> filterPurchaseOrderSummary(
      PurchaseOrderFilterRequestDTO filterDTO) {
    Map<String, EstimateSummaryDTO> summaryMap = new HashMap<>();

    // The status filter is cleared so the DAO summarises orders in all statuses, whatever the
    // caller asked for.
    filterDTO.setStatus(Collections.emptyList());

    // Both fixed buckets are seeded so they are present even when the DAO returns no rows.
    summaryMap.put("TOTAL", new EstimateSummaryDTO("TOTAL"));
    summaryMap.put("APPROVAL PENDING", new EstimateSummaryDTO("APPROVAL PENDING"));

    purchaseOrderDAO
        .getSummary(filterDTO)
        .forEach(summary -> {
          summaryMap.put("TOTAL", CommonUtils.updateSummary(
              summary,
              summaryMap.computeIfAbsent("TOTAL", k -> new EstimateSummaryDTO("TOTAL"))));
          // valueOf needs the row's status to be an exact PurchaseOrderStatus name, or it throws
          // IllegalArgumentException; pending approval statuses merge into one bucket, every other
          // status gets its own key.
          if (PurchaseOrderStatus.valueOf(summary.getStatus()).isPendingApprovalStatus()) {
            summaryMap.put("APPROVAL PENDING", CommonUtils.updateSummary(
                summary,
                summaryMap.computeIfAbsent("APPROVAL PENDING", k -> new EstimateSummaryDTO("APPROVAL PENDING"))));
          } else {
            summaryMap.put(
                summary.getStatus(),
                CommonUtils.updateSummary(
                    summary,
                    summaryMap.computeIfAbsent(summary.getStatus(), k -> new EstimateSummaryDTO(summary.getStatus()))));
          }
        });

    // Adds an empty bucket for each non-pending status that had no rows, so callers always see
    // every status key; pending statuses stay folded into "APPROVAL PENDING".
    Arrays.stream(PurchaseOrderStatus.values())
        .filter(status -> !status.isPendingApprovalStatus())
        .forEach(status -> {
          EstimateSummaryDTO dto = summaryMap.computeIfAbsent(status.name(), k -> new EstimateSummaryDTO(status.name()));
        });
    return summaryMap;
  }

  @Override
  @Transactional
  public PaginatedResponse<PurchaseOrderFilterResponseDTO> filterPurchaseOrders(
      PurchaseOrderFilterRequestDTO filterDTO, int pageNumber, int pageSize) {
    PageRequest pageRequest = CommonUtils.sanitizePageRequest(pageSize, pageNumber);
    return new PaginatedResponse<>(
        purchaseOrderDAO.getPurchaseOrders(
            filterDTO,
            pageRequest.getPageNumber(),
            pageRequest.getPageSize())
            .stream()
            .map(this::convertLite)
            .collect(Collectors.toList()),
        purchaseOrderDAO.getCount(filterDTO),
        pageRequest.getPageNumber(),
        pageRequest.getPageSize());
  }

  @Override
  @Transactional
  public List<GrnDTO> getGrn(String purchaseOrderCode, String invoiceNumber) {
    // A blank code is rejected up front; a code with no active order leaves purchaseOrder null and
    // fails on the next call.
    if (StringUtils.isBlank(purchaseOrderCode)) {
      throw new ExpenseInvoicingException("Purchase Order Code Missing");
    }
    PurchaseOrder purchaseOrder =
        purchaseOrderRepository.findByCodeAndIsActiveIsTrue(purchaseOrderCode);
    return purchaseOrder.getPurchaseOrderComponents().stream()
        .flatMap(poc -> poc.getGrn().stream())
        .filter(grn -> StringUtils.isBlank(invoiceNumber) || invoiceNumber.equals(grn.getInvoiceNumber()))
        .map(this::convert)
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public GrnDTO updateGrn(GrnDTO grnDTO) {
    GRN grn = grnRepository.findByCodeAndIsActiveIsTrue(grnDTO.getCode());
    if (grn == null) {
      throw new ExpenseInvoicingException("Invalid code");
    }
    PurchaseOrderComponent purchaseOrderComponent = grn.getPurchaseOrderComponent();
    // Null damaged or received values are counted as zero on both sides so the difference is well
    // defined.
    BigDecimal initialItems = CommonUtils.getNonNullValue(grn.getDamaged())
        .add(CommonUtils.getNonNullValue(grn.getReceived()));
    BigDecimal newItems = CommonUtils.getNonNullValue(grnDTO.getDamaged())
        .add(CommonUtils.getNonNullValue(grnDTO.getReceived()));
    // A positive change uses up more of the open quantity and a negative one gives some back.
    // Example: old 2 damaged + 8 received = 10, new 3 + 9 = 12, so the change is 2 and open 5
    // becomes 3.
    BigDecimal changeInOpen = newItems.subtract(initialItems);
    PurchaseRequestComponent purchaseRequestComponent = purchaseOrderComponent.getPurchaseRequestComponent();
    // Checks run against the change alone, so a GRN can only grow by as much as is still open.
    validateGrnDetails(
        purchaseOrderComponent,
        purchaseRequestComponent,
        changeInOpen);
    List<String> manualInvoices = new ArrayList<>(0);
    List<ManualEstimateComponent> estimateComponents = purchaseOrderComponent.getManualEstimateComponents();
    if (!CollectionUtils.isEmpty(estimateComponents)) {
      // Gathers the estimates linked to this component and blocks the edit if any non-rejected
      // manual invoice already carries the GRN's new invoice number; the error lists those
      // estimate numbers.
      List<String> estimateNumbers = estimateComponents
          .stream()
          .map(ManualEstimateComponent::getEstimateNumber)
          .collect(Collectors.toList());
      List<Estimate> estimates = manualEstimateHelperService.getManualEstimateByEstimateNumber(estimateNumbers);
      manualInvoices = estimates.stream()
          .filter(estimate -> InvoiceType.MANUAL.equals(estimate.getInvoiceType())
              && !EstimateStatus.REJECTED.equals(estimate.getStatus())
              && grnDTO.getInvoiceNumber().equals(estimate.getActualNumber()))
          .map(BaseEstimateEntity::getEstimateNumber)
          .collect(Collectors.toList());
    }
    if (!CollectionUtils.isEmpty(manualInvoices)) {
      throw new ExpenseInvoicingException("Manual invoice(s) already created "
          + String.join(",", manualInvoices));
    }
    // Fields are copied only after every check has passed, so a rejected edit leaves the GRN and
    // the open quantity untouched.
    grn.setDamaged(grnDTO.getDamaged());
    grn.setInvoiceDate(grnDTO.getInvoiceDate());
    grn.setInvoiceNumber(grnDTO.getInvoiceNumber());
    grn.setReceived(grnDTO.getReceived());
    purchaseOrderComponent
        .setOpenQuantity(purchaseOrderComponent.getOpenQuantity().subtract(changeInOpen));
    if (isClosed(purchaseOrderComponent)) {
      changeStatus(purchaseOrderComponent.getPurchaseOrder(), PurchaseOrderStatus.CLOSED);
    }
    grn = grnRepository.save(grn);
    purchaseOrderComponentRepository.save(purchaseOrderComponent);
    return convert(grn);
  }

  @Override
  @Transactional
  public List<ManualEstimateLineItemExtendedDTO> getLineItems(
      String purchaseOrderCode, String invoiceNumber) {
    // Both codes are required; because a blank invoice number is rejected here, the filter below
    // always matches by equality.
    if (StringUtils.isBlank(purchaseOrderCode) || StringUtils.isBlank(invoiceNumber)) {
      throw new ExpenseInvoicingException("Purchase Order/Invoice Code Missing");
    }
    Map<Long, ManualEstimateLineItemExtendedDTO> lineItems = new HashMap<>();
    PurchaseOrder purchaseOrder =
        purchaseOrderRepository.findByCodeAndIsActiveIsTrue(purchaseOrderCode);
    purchaseOrder.getPurchaseOrderComponents().stream()
        .flatMap(poc -> poc.getGrn().stream())
        .filter(grn -> StringUtils.isBlank(invoiceNumber) || invoiceNumber.equals(grn.getInvoiceNumber()))
        .forEach(grn -> {
          // The first GRN of a component creates its line with details copied from the component
          // and zero GRN totals; later GRNs of the same component reuse that line.
          ManualEstimateLineItemExtendedDTO lineItem = lineItems
              .computeIfAbsent(
                  grn.getPurchaseOrderComponent().getId(),
                  k -> {
                    ManualEstimateLineItemExtendedDTO line = new ManualEstimateLineItemExtendedDTO();
                    line.setItemType(grn.getPurchaseOrderComponent().getItemType());
                    line.setItemCode(grn.getPurchaseOrderComponent().getItemCode());
                    line.setItemName(grn.getPurchaseOrderComponent().getItemName());
                    line.setHsnCode(grn.getPurchaseOrderComponent().getHsnCode());
                    line.setGrnReceived(BigDecimal.ZERO);
                    line.setGrnDamaged(BigDecimal.ZERO);
                    line.setDeliveryStart(grn.getPurchaseOrderComponent().getDeliveryStartDate());
                    line.setDeliveryEnd(grn.getPurchaseOrderComponent().getDeliveryEndDate());
                    line.setDeliveryLocation(grn.getPurchaseOrderComponent().getDeliveryLocation());
                    line.setManufacturingCatalog(
                        grn.getPurchaseOrderComponent().getManufacturingCatalog());
                    line.setUnitOfMeasurement(grn.getPurchaseOrderComponent().getUnitOfMeasurement());
                    line.setRate(grn.getPurchaseOrderComponent().getRate());
                    line.setPoLineItemId(grn.getPurchaseOrderComponent().getId());
                    line.setGstPercentage(grn.getPurchaseOrderComponent().getGstPercentage());
                    line.setQuantity(grn.getPurchaseOrderComponent().getQuantity());
                    line.setAttributionType(grn.getPurchaseOrderComponent().getAttributionType());
                    line.setAttributionValues(grn.getPurchaseOrderComponent()
                        .getPurchaseOrderComponentAttributes()
                        .stream()
                        .map(PurchaseOrderComponentAttribute::getValue)
                        .collect(Collectors.toList())
                    );
                    return line;
                  });
          // Adds this GRN's units onto the running totals, nulls counting as zero. Example: GRNs
          // with 3 and 5 received give a line with 8 received.
          lineItem.setGrnDamaged(
              CommonUtils.getNonNullValue(lineItem.getGrnDamaged())
              .add(CommonUtils.getNonNullValue(grn.getDamaged())));
          lineItem.setGrnReceived(
              CommonUtils.getNonNullValue(lineItem.getGrnReceived())
                  .add(CommonUtils.getNonNullValue(grn.getReceived())));
        });
    return new ArrayList<>(lineItems.values());
  }

  @Override
  @Transactional
  public List<GrnDTO> getGrnComponent(Long componentId) {
    PurchaseOrderComponent purchaseOrderComponent =
        purchaseOrderComponentRepository.findById(componentId).orElse(null);
    if (purchaseOrderComponent != null && !CollectionUtils.isEmpty(purchaseOrderComponent.getGrn())) {
      return purchaseOrderComponent.getGrn().stream()
          .map(this::convert)
          .collect(Collectors.toList());
    }
    return new ArrayList<>(0);
  }

  @Override
  public List<PurchaseOrderComponent> getComponentByIds(Collection<Long> id) {
    // Loads the components for the given ids in one repository call.
    return purchaseOrderComponentRepository.findAllById(id);
  }

  @Override
  @Transactional
  public Set<String> getInvoiceNumbers(String poCode) {
    return purchaseOrderRepository
        .findByCodeAndIsActiveIsTrue(poCode)
        .getPurchaseOrderComponents()
        .stream()
        .flatMap(component -> component.getGrn().stream())
        .map(GRN::getInvoiceNumber)
        .collect(Collectors.toSet());
  }

  @Override
  public List<PurchaseOrder> getByStatus(PurchaseOrderStatus status) {
    // Returns every active order currently in the given status.
    return purchaseOrderRepository.findByStatusAndIsActiveIsTrue(status);
  }

  @Override
  @Transactional
  public void upsertUrlEntryAndMarkApproved(String code, String url) {
    Optional.ofNullable(purchaseOrderRepository.findByCodeAndIsActiveIsTrue(code))
        .ifPresent(po -> {
          po.setPdfUrl(url);
          changeStatus(po, PurchaseOrderStatus.PENDING_VENDOR_APPROVAL);
        });
  }

  @Override
  @Transactional
  public Set<String> getPurchaseRequestMakers(String purchaseOrderCode) {
    return purchaseOrderRepository.findByCodeAndIsActiveIsTrue(purchaseOrderCode)
        .getPurchaseOrderComponents()
        .stream()
        .map(PurchaseOrderComponent::getPurchaseRequestComponent)
        .filter(Objects::nonNull)
        .map(PurchaseRequestComponent::getPurchaseRequest)
        .filter(Objects::nonNull)
        .map(BaseAuditableEntity::getCreatedBy)
        .collect(Collectors.toSet());
  }

  /**
   * The GRN date shown is the entity's last update time, so editing a GRN through updateGrn
   * changes its reported date.
   */
  private GrnDTO convert(GRN grn) {
    grn.getPurchaseOrderComponent().getManualEstimateComponents();
    GrnDTO grnDTO = new GrnDTO();
    grnDTO.setReceived(grn.getReceived());
    grnDTO.setGrnDate(grn.getUpdatedTimestamp());
    grnDTO.setDamaged(grn.getDamaged());
    grnDTO.setInvoiceNumber(grn.getInvoiceNumber());
    grnDTO.setInvoiceDate(grn.getInvoiceDate());
    grnDTO.setRemarks(grn.getRemarks());
    grnDTO.setCode(grn.getCode());
    return grnDTO;
  }

  @Override
  @Transactional
  public void shareGrn(GrnDTO grnDTO) {
    PurchaseOrderComponent purchaseOrderComponent =
        purchaseOrderComponentRepository.findById(grnDTO.getComponentId()).orElse(null);
    if (purchaseOrderComponent == null) {
      throw new ExpenseInvoicingException("Invalid component id");
    }
    // Received is required and damaged is optional; both count against the open quantity. Example:
    // 6 received and 2 damaged consume 8.
    BigDecimal currentQuantity = grnDTO.getReceived().add(CommonUtils.getNonNullValue(grnDTO.getDamaged()));
    PurchaseRequestComponent purchaseRequestComponent = purchaseOrderComponent.getPurchaseRequestComponent();
    validateGrnDetails(
        purchaseOrderComponent,
        purchaseRequestComponent,
        currentQuantity);
    // GRN codes use the "GN" prefix with their own sequence per expense type, separate from order
    // codes.
    GRN grn = GRN.builder()
        .damaged(grnDTO.getDamaged())
        .invoiceDate(grnDTO.getInvoiceDate())
        .invoiceNumber(grnDTO.getInvoiceNumber())
        .purchaseOrderComponent(purchaseOrderComponent)
        .received(grnDTO.getReceived())
        .remarks(grnDTO.getRemarks())
        .code(
            generateCode(cacheFactory.getExpenseType(
                purchaseOrderComponent.getPurchaseOrder().getExpenseComponent()),
                EntityType.GRN,
                "GN"))
        .build();
    // A component without GRNs gets a new single-item list; otherwise the GRN is appended to the
    // existing collection.
    if (CollectionUtils.isEmpty(purchaseOrderComponent.getGrn())) {
      purchaseOrderComponent.setGrn(
          Collections.singletonList(grn));
    } else {
      purchaseOrderComponent.getGrn().add(grn);
    }
    // The GRN's documents are attached by file hash under the new GRN code, so the code must be
    // built before this call.
    documentService.attachDocument(
        grnDTO.getDocumentMetaDataList().stream()
        .map(DocumentMetaDataDTO::getFileHash)
        .collect(Collectors.toList()),
        EntityType.GRN,
        grn.getCode()
    );
    // Example: open 10 minus 8 consumed leaves 2.
    purchaseOrderComponent.setOpenQuantity(
        purchaseOrderComponent.getOpenQuantity().subtract(currentQuantity));
    // For a request-linked component, damaged units go back onto the request line's open quantity
    // so they can be ordered again, and received and damaged are added to the line's running
    // totals. Example: 6 received, 2 damaged raises request open by 2, received by 6 and damaged
    // by 2.
    if (purchaseOrderComponent.getPurchaseRequestComponent() != null) {
      purchaseOrderComponent
          .getPurchaseRequestComponent()
          .getQuantity()
          .setOpen(
              purchaseOrderComponent
                  .getPurchaseRequestComponent()
                  .getQuantity()
                  .getOpen()
                  .add(CommonUtils.getNonNullValue(grnDTO.getDamaged())));
      purchaseOrderComponent
          .getPurchaseRequestComponent()
          .getQuantity()
          .setReceived(
              purchaseOrderComponent
                  .getPurchaseRequestComponent()
                  .getQuantity()
                  .getReceived()
                  .add(grnDTO.getReceived()));
      purchaseOrderComponent
          .getPurchaseRequestComponent()
          .getQuantity()
          .setDamaged(
              purchaseOrderComponent
                  .getPurchaseRequestComponent()
                  .getQuantity()
                  .getDamaged()
                  .add(CommonUtils.getNonNullValue(grnDTO.getDamaged())));
    }
    // Closing is checked last, after the open quantity has been lowered.
    if (isClosed(purchaseOrderComponent)) {
      changeStatus(purchaseOrderComponent.getPurchaseOrder(), PurchaseOrderStatus.CLOSED);
    }
  }

  // A PO is closed once every component is either fully received or force closed
  private Boolean isClosed(PurchaseOrderComponent purchaseOrderComponent) {
    // Looks at every component of the order, not only this one; a zero open quantity counts as
    // done, and an order with no components also counts as closed.
    return purchaseOrderComponent.getPurchaseOrder().getPurchaseOrderComponents().stream()
        .noneMatch(purchaseOrderComponent1 ->
            purchaseOrderComponent1.getOpenQuantity().compareTo(BigDecimal.ZERO) != 0
                && !BooleanUtils.isTrue(purchaseOrderComponent1.getForceClose()));
  }

  /**
   * Builds the list-view row of an order, with one lite entry per component.
   */
  private PurchaseOrderFilterResponseDTO convertLite(PurchaseOrder purchaseOrder) {
    PurchaseOrderFilterResponseDTO filterResponseDTO = new PurchaseOrderFilterResponseDTO();
    filterResponseDTO.setPoCode(purchaseOrder.getCode());
    filterResponseDTO.setVendorCode(purchaseOrder.getVendorCode());
    filterResponseDTO.setStatus(purchaseOrder.getStatus());
    filterResponseDTO.setDeliveryState(purchaseOrder.getDeliveryState());
    filterResponseDTO.setComponentDTOS(
        purchaseOrder.getPurchaseOrderComponents().stream()
            .map(component -> convertLite(new PurchaseOrderComponentLiteDTO(), component))
            .collect(Collectors.toList()));
    return filterResponseDTO;
  }

  /**
   * Builds the full component view on top of the lite fields, adding request-line ids, taxes and
   * attribution values.
   */
  private PurchaseOrderComponentResponseDTO convert(
      PurchaseOrderComponent purchaseOrderComponent) {
    PurchaseOrderComponentResponseDTO responseDTO = new PurchaseOrderComponentResponseDTO();
    convertLite(responseDTO, purchaseOrderComponent);
    PurchaseRequestComponent requestComponent = purchaseOrderComponent.getPurchaseRequestComponent();
    responseDTO.setOrderComponentId(purchaseOrderComponent.getId());
    responseDTO.setPurchaseRequestComponentId(
        requestComponent != null ? requestComponent.getId() : null);
    // The request id is read through the request line, so a linked line is assumed to have a
    // purchase request.
    responseDTO.setPurchaseRequestId(
        requestComponent != null ? requestComponent.getPurchaseRequest().getId() : null);
    responseDTO.setItemType(purchaseOrderComponent.getItemType());
    responseDTO.setHsnCode(purchaseOrderComponent.getHsnCode());
    responseDTO.setItemDescription(purchaseOrderComponent.getItemDescription());
    // The preferred vendor rate is the rate on the linked request line and is null for components
    // with no request line.
    responseDTO.setPreferredVendorRate(
        purchaseOrderComponent.getPurchaseRequestComponent() != null
            ? purchaseOrderComponent.getPurchaseRequestComponent().getRate()
            : null);
    responseDTO.setJustification(purchaseOrderComponent.getJustification());
    responseDTO.setGstPercentage(purchaseOrderComponent.getGstPercentage());
    // Pre-tax is recomputed as rate times quantity, while post-tax is the total stored when the
    // component was built.
    responseDTO.setPreTaxAmount(computePreTaxAmount(purchaseOrderComponent));
    responseDTO.setPostTaxAmount(purchaseOrderComponent.getTotalAmount());
    responseDTO.setTaxRecoverable(purchaseOrderComponent.getTaxRecoverable());
    responseDTO.setAttributionType(purchaseOrderComponent.getAttributionType());
    responseDTO.setAttributionValues(
        purchaseOrderComponent.getPurchaseOrderComponentAttributes().stream()
            .map(PurchaseOrderComponentAttribute::getValue)
            .collect(Collectors.toList()));
    return responseDTO;
  }

  private PurchaseOrderComponentLiteDTO convertLite(
      PurchaseOrderComponentLiteDTO componentLiteDTO,
      PurchaseOrderComponent purchaseOrderComponent) {
    PurchaseRequestComponent requestComponent = purchaseOrderComponent.getPurchaseRequestComponent();
    // Components with no request line report an empty request code rather than null.
    componentLiteDTO.setPurchaseRequestCode(
        requestComponent != null ?  requestComponent.getPurchaseRequest().getCode() : "");
    componentLiteDTO.setComponentId(purchaseOrderComponent.getId());
    componentLiteDTO.setItemCode(purchaseOrderComponent.getItemCode());
    componentLiteDTO.setItemName(purchaseOrderComponent.getItemName());
    componentLiteDTO.setManufacturingCatalog(purchaseOrderComponent.getManufacturingCatalog());
    componentLiteDTO.setUnitOfMeasurement(purchaseOrderComponent.getUnitOfMeasurement());
    componentLiteDTO.setRate(purchaseOrderComponent.getRate());
    componentLiteDTO.setForceClosed(purchaseOrderComponent.getForceClose());
    componentLiteDTO.setQuantity(purchaseOrderComponent.getQuantity());
    componentLiteDTO.setOpenQuantity(purchaseOrderComponent.getOpenQuantity());
    componentLiteDTO.setDeliveryStartDate(purchaseOrderComponent.getDeliveryStartDate());
    componentLiteDTO.setDeliveryLocation(purchaseOrderComponent.getDeliveryLocation());
    componentLiteDTO.setDeliveryLineOfBusiness(purchaseOrderComponent.getDeliveryLineOfBusiness());
    // The address is looked up only for a non-blank delivery location; otherwise an empty string
    // is sent.
    componentLiteDTO.setDeliveryAddress(
        StringUtils.isNotBlank(purchaseOrderComponent.getDeliveryLocation()) ?
            cacheFactory.getAddressByCode(purchaseOrderComponent.getDeliveryLocation()) : "");
    componentLiteDTO.setDeliveryEndDate(purchaseOrderComponent.getDeliveryEndDate());
    return componentLiteDTO;
  }

  /**
   * Builds the full order DTO, including parsed terms, attached documents, an invoice-to-dates map
   * from all GRNs and the requester contact when present.
   */
  private PurchaseOrderResponseDTO convert(PurchaseOrder purchaseOrder) {
    PurchaseOrderResponseDTO purchaseOrderResponseDTO = new PurchaseOrderResponseDTO();
    purchaseOrderResponseDTO.setCode(purchaseOrder.getCode());
    purchaseOrderResponseDTO.setVendorAddressCode(purchaseOrder.getVendorAddressCode());
    purchaseOrderResponseDTO.setDortavikStateCode(purchaseOrder.getDortavikStateCode());
    purchaseOrderResponseDTO.setVendorStateCode(purchaseOrder.getVendorStateCode());
    purchaseOrderResponseDTO.setDortavikGstin(purchaseOrder.getDortavikGstin());
    purchaseOrderResponseDTO.setVendorGstin(purchaseOrder.getVendorGstin());
    purchaseOrderResponseDTO.setVendorCode(purchaseOrder.getVendorCode());
    purchaseOrderResponseDTO.setVendorName(purchaseOrder.getVendorName());
    purchaseOrderResponseDTO.setExpenseComponent(purchaseOrder.getExpenseComponent());
    purchaseOrderResponseDTO.setExpenseType(cacheFactory.getExpenseType(purchaseOrder.getExpenseComponent()));
    purchaseOrderResponseDTO.setRevisionNumber(purchaseOrder.getRevisionNumber());
    purchaseOrderResponseDTO.setRevisionDate(purchaseOrder.getRevisionDate());
    purchaseOrderResponseDTO.setStatus(purchaseOrder.getStatus());
    purchaseOrderResponseDTO.setCurrency(purchaseOrder.getCurrency());
    purchaseOrderResponseDTO.setType(purchaseOrder.getType());
    purchaseOrderResponseDTO.setBaseAmount(purchaseOrder.getBaseAmount());
    purchaseOrderResponseDTO.setTotalAmount(purchaseOrder.getTotalAmount());
    purchaseOrderResponseDTO.setIgst(purchaseOrder.getIgst());
    purchaseOrderResponseDTO.setCgst(purchaseOrder.getCgst());
    purchaseOrderResponseDTO.setSgst(purchaseOrder.getSgst());
    purchaseOrderResponseDTO.setUgst(purchaseOrder.getUgst());
    purchaseOrderResponseDTO.setDeliveryState(purchaseOrder.getDeliveryState());
    // getPurchaseOrderTerms parses the stored special instructions, so terms are required and a
    // mapping failure here fails the whole conversion.
    purchaseOrderResponseDTO.setTerms(getPurchaseOrderTerms(purchaseOrder.getTerms()));
    purchaseOrderResponseDTO.setDocuments(
        documentService.getDocumentIdentifierIn(
            EntityType.PURCHASE_ORDER,
            Collections.singletonList(purchaseOrder.getCode())));
    // Groups invoice dates by invoice number across all GRNs; an invoice split over several GRNs
    // lists one date per GRN. Null component or GRN lists are read as empty.
    purchaseOrderResponseDTO.setInvoiceMap(
        CommonUtils.getNonNull(purchaseOrder.getPurchaseOrderComponents()).stream()
            .flatMap(poc -> CommonUtils.getNonNull(poc.getGrn()).stream())
            .collect(
                Collectors.groupingBy(
                    GRN::getInvoiceNumber,
                    Collectors.mapping(GRN::getInvoiceDate, Collectors.toList()))));
    purchaseOrderResponseDTO.setPurchaseOrderComponents(
        purchaseOrder.getPurchaseOrderComponents().stream()
        .map(this::convert)
        .collect(Collectors.toList()));
    // Requester details exist only for orders saved without any request-linked component, and then
    // the requester block is filled.
    SpocDetail spoc = purchaseOrder.getRequesterDetail();
    if (spoc != null) {
      SpocDetailDTO spocDTO = new SpocDetailDTO();
      spocDTO.setContactNumber(spoc.getContactNumber());
      spocDTO.setEmail(spoc.getEmail());
      spocDTO.setDepartment(spoc.getDepartment());
      spocDTO.setLineOfBusiness(spoc.getLineOfBusiness());
      spocDTO.setName(spoc.getName());
      spocDTO.setLocation(spoc.getLocation());
      purchaseOrderResponseDTO.setRequester(spocDTO);
    }
    return purchaseOrderResponseDTO;
  }

  @Override
  @Transactional
  public List<EntityActionLedgerDTO> getActionLogs(String code) {
    return entityApprovalService.getEntityLedger(code, EntityType.PURCHASE_ORDER.name());
  }

  @Override
  @Transactional
  public ItemHistoryDTO getItemHistory(String itemCode) {
    PurchaseOrderComponent component = purchaseOrderComponentRepository
        .findLatestByItemCode(itemCode);
    if (component == null) {
      return null;
    }
    return ItemHistoryDTO.builder()
        .deliveryDate(component.getDeliveryEndDate())
        .deliveryLocation(component.getDeliveryLocation())
        .itemCode(component.getItemCode())
        .itemName(component.getItemName())
        .itemPrice(component.getRate())
        .itemType(component.getItemType())
        .purchaseOrderCode(component.getPurchaseOrder().getCode())
        .vendorName(component.getPurchaseOrder().getVendorName())
        .build();
  }

  /**
   * Copies header fields from the request, resets the status to the first approval step and
   * recomputes base, tax and total amounts from the components already set on the order.
   */
  private void setPurchaseOrderBasicDetails(
      PurchaseOrder purchaseOrder, PurchaseOrderRequestDTO purchaseOrderRequestDTO) {
    purchaseOrder.setDortavikAddressCode(purchaseOrderRequestDTO.getDortavikStateCode());
    purchaseOrder.setVendorAddressCode(purchaseOrderRequestDTO.getVendorAddressCode());
    purchaseOrder.setDortavikStateCode(purchaseOrderRequestDTO.getDortavikStateCode());
    purchaseOrder.setVendorStateCode(purchaseOrderRequestDTO.getVendorStateCode());
    purchaseOrder.setVendorCode(purchaseOrderRequestDTO.getVendorCode());
    purchaseOrder.setVendorName(purchaseOrderRequestDTO.getVendorName());
    purchaseOrder.setExpenseComponent(purchaseOrderRequestDTO.getExpenseComponent());
    purchaseOrder.setCurrency(purchaseOrderRequestDTO.getCurrency());
    purchaseOrder.setType(purchaseOrderRequestDTO.getType());
    // A new order has no status, so the ledger records the move from an empty string to
    // PENDING_APPROVAL_1.
    String fromStatus =
        purchaseOrder.getStatus() != null ? purchaseOrder.getStatus().name() : "";
    PurchaseOrderStatus toStatus = PurchaseOrderStatus.PENDING_APPROVAL_1;
    // A ledger entry is written only on a real change, so re-saving an order already in
    // PENDING_APPROVAL_1 adds no duplicate transition.
    if (!toStatus.name().equals(fromStatus)) {
      entityApprovalService.recordTransition(
          CommonUtils.buildActionLedger(
              EntityType.PURCHASE_ORDER, purchaseOrder.getCode(), fromStatus, toStatus.name()));
    }
    purchaseOrder.setStatus(toStatus);
    // The vendor site is found from the vendor address code; its GSTIN decides below whether taxes
    // are computed at all.
    SiteDTO siteDTO =
        vmsClientService.getSiteDetails(
            CommonUtils.getSiteCodeByAddressIdentifier(
                purchaseOrderRequestDTO.getVendorAddressCode()));
    StateDTO dortavikState =
        stateCacheService.getStateDetailsByStateIsoCode(purchaseOrderRequestDTO.getDortavikStateCode());
    BigDecimal baseAmount = BigDecimal.ZERO;
    BigDecimal cgst = BigDecimal.ZERO;
    BigDecimal ugst = BigDecimal.ZERO;
    BigDecimal igst = BigDecimal.ZERO;
    BigDecimal sgst = BigDecimal.ZERO;
    BigDecimal total = BigDecimal.ZERO;
    // Tax splits are fetched once for the state pair with a unit amount of one and then applied to
    // each component's pre-tax amount and GST percentage.
    GstDetailsDTO unitGstDetailsDTO =
        gstService.getGstDetails(
            purchaseOrderRequestDTO.getDortavikStateCode(),
            purchaseOrderRequestDTO.getVendorStateCode(),
            BigDecimal.ONE);
    for (PurchaseOrderComponent component : purchaseOrder.getPurchaseOrderComponents()) {
      baseAmount = baseAmount.add(computePreTaxAmount(component));
      // With a vendor GSTIN, each of the four tax kinds is summed and the total includes tax;
      // without one the four tax sums stay zero and the total equals the base amount.
      if (StringUtils.isNotBlank(siteDTO.getGstin())) {
        cgst =
            cgst.add(
                CommonUtils.getTaxAmountForComponent(
                    computePreTaxAmount(component),
                    "CGST",
                    unitGstDetailsDTO,
                    component.getGstPercentage()));
        sgst =
            sgst.add(
                CommonUtils.getTaxAmountForComponent(
                    computePreTaxAmount(component),
                    "SGST",
                    unitGstDetailsDTO,
                    component.getGstPercentage()));
        igst =
            igst.add(
                CommonUtils.getTaxAmountForComponent(
                    computePreTaxAmount(component),
                    "IGST",
                    unitGstDetailsDTO,
                    component.getGstPercentage()));
        ugst =
            ugst.add(
                CommonUtils.getTaxAmountForComponent(
                    computePreTaxAmount(component),
                    "UGST",
                    unitGstDetailsDTO,
                    component.getGstPercentage()));
        // Example: rate 50 times quantity 4 gives 200 pre-tax; with a GSTIN the total adds
        // computeTotalAmount for the component, without one it adds 200.
        total = total.add(computeTotalAmount(component));
      } else {
        total = total.add(computePreTaxAmount(component));
      }
    }
    purchaseOrder.setBaseAmount(baseAmount);
    purchaseOrder.setIgst(igst);
    purchaseOrder.setCgst(cgst);
    purchaseOrder.setSgst(sgst);
    purchaseOrder.setUgst(ugst);
    purchaseOrder.setTotalAmount(total);
    // The order's own GSTIN comes from the state cache and the vendor's from the site lookup, so
    // both reflect the latest state and site data at save time.
    purchaseOrder.setDortavikGstin(dortavikState.getGstin());
    purchaseOrder.setVendorGstin(siteDTO.getGstin());
    purchaseOrder.setDeliveryState(purchaseOrderRequestDTO.getDeliveryState());
  }

  /**
   * Passes the pre-tax amount and the component's GST percentage to CommonUtils.applyPercentage
   * with the flag true; the result is stored as the component's post-tax total.
   */
  private BigDecimal computeTotalAmount(PurchaseOrderComponent component) {
    return CommonUtils.applyPercentage(
        computePreTaxAmount(component), component.getGstPercentage(), true);
  }

  private BigDecimal computePreTaxAmount(PurchaseOrderComponent component) {
    // Both rate and quantity must be set; the amount is simply their product, for example 12.5
    // times 8 gives 100.0.
    return component.getRate().multiply(component.getQuantity());
  }

  /**
   * Builds an order code with the "PO" prefix from the sequence kept under the PURCHASE_REQUEST
   * entity type name.
   */
  private String generateCode(ExpenseType expenseType) {
    return generateCode(expenseType, EntityType.PURCHASE_REQUEST, "PO");
  }

  /**
   * Each call advances the sequence for this expense type and entity name, so a code is used up
   * even if the caller later fails. The number is left-padded with zeros to eight digits, so 42
   * becomes "00000042" after the prefix and the expense type code; longer numbers are not cut.
   */
  private String generateCode(ExpenseType expenseType, EntityType entityType, String prefix) {
    long number = sequenceService.getAndUpdateNextSequence(expenseType, entityType.name());
    return prefix
        + expenseType.getCode()
        + StringUtils.leftPad(Long.toString(number), 8, '0');
  }

  /**
   * Rebuilds the component list from the request, reusing stored components by id, and keeps the
   * linked request lines' open quantities equal to what is not yet ordered.
   */
  private List<PurchaseOrderComponent> buildComponents(
      boolean isUpdate,
      PurchaseOrder purchaseOrder,
      List<PurchaseOrderComponentRequestDTO> purchaseOrderComponents,
      Map<Long, PurchaseOrderComponent> orderComponentMap,
      Map<Long, PurchaseRequestComponent> requestComponentMap) {
    // Every stored component is first marked inactive; those named in the request are switched
    // back on below, so the ones left inactive are the ones removed.
    orderComponentMap.values().forEach(component -> component.setActive(false));
    List<PurchaseOrderComponent> resultList = purchaseOrderComponents
        .stream()
        .map(dto -> {
          // A request id that matches no stored component, including a null id, gets a fresh
          // component.
          PurchaseOrderComponent component = orderComponentMap
              .getOrDefault(dto.getOrderComponentId(), getNewPurchaseOrderComponent());
          component.setActive(true);
          PurchaseRequestComponent purchaseRequestComponent = requestComponentMap
              .getOrDefault(dto.getPurchaseRequestComponentId(), null);
          if (purchaseRequestComponent != null) {
            if (!isUpdate) {
              // On create, a component whose rate is above the request line's rate needs a
              // justification; the request line's open quantity then drops by the ordered
              // quantity.
              if (purchaseRequestComponent.getRate().compareTo(dto.getRate()) < 0
                  && StringUtils.isBlank(dto.getJustification())) {
                throw new ExpenseInvoicingException("Rate less than PR rate w/o justification for item "
                    + purchaseRequestComponent.getItemName());
              }
              purchaseRequestComponent
                  .getQuantity()
                  .setOpen(purchaseRequestComponent.getQuantity().getOpen().subtract(dto.getQuantity()));
                } else {
              // On update, the old quantity of this component is added back before the new one is
              // taken. Example: request open 10, old quantity 4, new 6 gives 10 - 6 + 4 = 8; a
              // fresh component adds back zero.
              purchaseRequestComponent
                  .getQuantity()
                  .setOpen(purchaseRequestComponent
                      .getQuantity()
                      .getOpen()
                      .subtract(dto.getQuantity())
                      .add(CommonUtils.getNonNullValue(component.getQuantity())));
            }
            // Item code, name and type always come from the request line when one is linked,
            // whatever the request sends.
            component.setPurchaseRequestComponent(purchaseRequestComponent);
            component.setItemCode(purchaseRequestComponent.getItemCode());
            component.setItemName(purchaseRequestComponent.getItemName());
            component.setItemType(purchaseRequestComponent.getItemType());
          } else {
            component.setItemCode(dto.getItemCode());
            component.setItemName(dto.getItemName());
            component.setItemType(dto.getItemType());
          }
          component.setPurchaseOrder(purchaseOrder);
          component.setManufacturingCatalog(dto.getManufacturingCatalog());
          component.setItemDescription(dto.getItemDescription());
          component.setHsnCode(dto.getHsnCode());
          component.setUnitOfMeasurement(dto.getUnitOfMeasurement());
          component.setRate(dto.getRate());
          component.setJustification(dto.getJustification());
          component.setQuantity(dto.getQuantity());
          // The open quantity is reset to the full ordered quantity on every save, so receipts
          // already recorded against a stored component are not subtracted here.
          component.setOpenQuantity(dto.getQuantity());
          component.setGstPercentage(dto.getGstPercentage());
          component.setTotalAmount(computeTotalAmount(component));
          component.setTaxRecoverable(dto.getTaxRecoverable());
          component.setDeliveryStartDate(dto.getDeliveryStartDate());
          component.setDeliveryLocation(dto.getDeliveryLocation());
          component.setDeliveryLineOfBusiness(dto.getDeliveryLineOfBusiness());
          component.setDeliveryEndDate(dto.getDeliveryEndDate());
          component.setAttributionType(dto.getAttributionType());
          // Stored attributes are keyed by value so matching values are reused; two stored
          // attributes with the same value would make toMap throw IllegalStateException.
          Map<String, PurchaseOrderComponentAttribute> attributeMap = component
              .getPurchaseOrderComponentAttributes()
              .stream()
              .collect(
                  Collectors.toMap(
                      PurchaseOrderComponentAttribute::getValue,
                      Function.identity()));
          // All stored attributes are deactivated, and buildAttribute reactivates those whose
          // values appear in the request.
          component.getPurchaseOrderComponentAttributes()
              .forEach(attribute -> attribute.setActive(false));
          component.setPurchaseOrderComponentAttributes(dto.getAttributionValues()
              .stream()
              .map(attributeValue -> buildAttribute(component, attributeValue, attributeMap))
              .collect(Collectors.toList()));
          return component;
        })
        .collect(Collectors.toList());
    // Components dropped from the request give their full quantity back to their request line's
    // open quantity.
    orderComponentMap.values().stream()
        .filter(component -> !component.getActive())
        .forEach(purchaseOrderComponent -> {
          if (purchaseOrderComponent.getPurchaseRequestComponent() != null) {
            purchaseOrderComponent
                .getPurchaseRequestComponent()
                .getQuantity()
                .setOpen(purchaseOrderComponent.getPurchaseRequestComponent().getQuantity().getOpen()
                        .add(purchaseOrderComponent.getQuantity()));
          }
        });
    return resultList;
  }

  private PurchaseOrderComponentAttribute buildAttribute(
      PurchaseOrderComponent component,
      String attributeValue,
      Map<String, PurchaseOrderComponentAttribute> attributeMap) {
    // Reuses the stored attribute with this value, otherwise creates a new one, and links it to
    // the component as active.
    PurchaseOrderComponentAttribute attribute = attributeMap
        .getOrDefault(attributeValue, new PurchaseOrderComponentAttribute());
    attribute.setPurchaseOrderComponent(component);
    attribute.setValue(attributeValue);
    attribute.setActive(true);
    return attribute;
  }

  private void validatePayload(PurchaseOrderRequestDTO purchaseOrderRequestDTO) {
  }

  @Override
  @Transactional
  public PurchaseOrder performStatusAction(StatusAction action, String code, String reason) {
    // An unknown code leaves purchaseOrder null, and reading its status throws.
    PurchaseOrder purchaseOrder = purchaseOrderRepository.findByCodeAndIsActiveIsTrue(code);
    String role = purchaseOrder.getStatus().getApproveString();
    switch (action) {
      case APPROVE:
        if (purchaseOrder.getStatus().isValidateRole()) {
          CommonUtils.validateRole(role, purchaseOrder.getStatus().getStr());
        }
        // Approval moves to the status's next approval step; changeStatus refuses the move if that
        // step is not later in the status order.
        changeStatus(purchaseOrder, purchaseOrder.getStatus().getNextApprovalStep());
        break;
      case REJECT:
        if (purchaseOrder.getStatus().isValidateRole()) {
          CommonUtils.validateRole(role, purchaseOrder.getStatus().getStr());
        }
        changeStatus(purchaseOrder, PurchaseOrderStatus.REJECTED, reason);
        break;
      // Withdrawal has no role check, but changeStatus still requires WITHDRAWN to come later than
      // the current status.
      case WITHDRAW:
        changeStatus(purchaseOrder, PurchaseOrderStatus.WITHDRAWN);
        break;
      default:
        break;
    }
    return purchaseOrder;
  }

  /**
   * Moves the order to a later status, records the transition with its reason in the approval
   * ledger, and for statuses marked deleted returns each component's quantity to its request line.
   */
  private EntityAction changeStatus(PurchaseOrder purchaseOrder, PurchaseOrderStatus toStatus,
                                    String reason) {
    PurchaseOrderStatus fromStatus = purchaseOrder.getStatus();
    EntityAction entityAction = null;
    // Moves only forward: toStatus must be non-null and have a higher order than the current
    // status, otherwise the 401 below is thrown and nothing changes.
    if (toStatus != null && fromStatus.getOrder() < toStatus.getOrder()) {
      entityAction =
          CommonUtils.buildActionLedger(
              EntityType.PURCHASE_ORDER,
              purchaseOrder.getCode(),
              fromStatus.name(),
              toStatus.name(),
              reason);
      entityApprovalService.recordTransition(entityAction);
      purchaseOrder.setStatus(toStatus);
      if (toStatus.isDeleted()) {
        // Components are keyed by request line id; when two components share a line, only the
        // first one's quantity is returned, because the merge keeps the first.
        Map<Long, PurchaseOrderComponent> componentMap = purchaseOrder.getPurchaseOrderComponents()
            .stream()
            .filter(purchaseOrderComponent -> purchaseOrderComponent.getPurchaseRequestComponent() != null)
            .collect(
                Collectors.toMap(
                    purchaseOrderComponent -> purchaseOrderComponent.getPurchaseRequestComponent().getId(),
                    Function.identity(),
                    (e1, e2) -> e1));
        // The request lines are reloaded by id and each gets the matching component's full
        // quantity added back to its open quantity.
        purchaseRequestService.getLineItemByIds(
            purchaseOrder.getPurchaseOrderComponents().stream()
                .map(PurchaseOrderComponent::getPurchaseRequestComponent)
                .filter(Objects::nonNull)
                .map(BaseEntity::getId)
                .collect(Collectors.toList()))
            .forEach(
                purchaseRequestComponent ->
                    purchaseRequestComponent.getQuantity().setOpen(
                        purchaseRequestComponent.getQuantity().getOpen()
                            .add(componentMap.get(purchaseRequestComponent.getId()).getQuantity())));
      }
      return entityAction;
    }
    throw new ExpenseInvoicingException(401, "Unauthorized");
  }

  private EntityAction changeStatus(PurchaseOrder purchaseOrder, PurchaseOrderStatus toStatus) {
    // Same move with an empty reason in the ledger entry.
    return changeStatus(purchaseOrder, toStatus, "");
  }

  /**
   * Creates or updates the order's terms from the request; terms are required, and special
   * instructions are stored as a JSON string.
   */
  private void setPurchaseOrderTerms(PurchaseOrder purchaseOrder, TermsDTO termsDTO) {
    if (termsDTO == null) {
      throw new ExpenseInvoicingException("No terms provided");
    }
    ObjectMapper objMapper = new ObjectMapper();
    String specialInstructions = null;
    try {
      // Serialising the special instructions happens before any field changes, so a mapping
      // failure leaves the terms untouched.
      specialInstructions = objMapper.writeValueAsString(termsDTO.getSpecialInstruction());
    } catch (JsonProcessingException e) {
      log.error("{}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException("Something went wrong");
    }
    PurchaseOrderTerms purchaseOrderTerms =
        purchaseOrder.getTerms() != null ?
            purchaseOrder.getTerms() :
            new PurchaseOrderTerms();
    purchaseOrderTerms.setFreightTerms(termsDTO.getFreightTerms());
    purchaseOrderTerms.setWarrantyStart(termsDTO.getWarrantyStart());
    purchaseOrderTerms.setFreightCharges(termsDTO.getFreightCharges());
    purchaseOrderTerms.setSpecialInstruction(specialInstructions);
    purchaseOrderTerms.setIsInsuranceVendor(termsDTO.getIsInsuranceVendor());
    purchaseOrderTerms.setIsOnSite(termsDTO.getIsOnSite());
    purchaseOrderTerms.setPurchaseOrder(purchaseOrder);
    purchaseOrderTerms.setIsPostFacto(termsDTO.getIsPostFacto());
    purchaseOrderTerms.setWarrantyPeriod(termsDTO.getWarrantyPeriod());
    // Advance terms are written when present and isAdvanced is true or null, removed when
    // isAdvanced is false, and otherwise left as stored.
    if (termsDTO.getAdvancePaymentTerms() != null && BooleanUtils.isNotFalse(termsDTO.getIsAdvanced())) {
      purchaseOrderTerms.setAdvancePaymentTerms(
          createAdvanceTerms(termsDTO.getAdvancePaymentTerms(), purchaseOrderTerms));
    } else if (BooleanUtils.isFalse(termsDTO.getIsAdvanced())) {
      purchaseOrderTerms.setAdvancePaymentTerms(null);
    }
    // Non-advance terms are replaced only when the request carries them; leaving them out keeps
    // the stored ones.
    if (termsDTO.getNonAdvanceTerms() != null) {
      purchaseOrderTerms.setNonAdvancePaymentTerms(
          createNonAdvanceTerms(termsDTO.getNonAdvanceTerms(), purchaseOrderTerms));
    }
    purchaseOrder.setTerms(purchaseOrderTerms);
  }

  private AdvancePaymentTerms createAdvanceTerms(AdvancePaymentTermsDTO advancePaymentTermsDTO,
                                     PurchaseOrderTerms terms) {
    // Reuses the stored advance terms row when there is one, so an update edits it instead of
    // adding another.
    AdvancePaymentTerms advancePaymentTerms =
        terms.getAdvancePaymentTerms() != null ? terms.getAdvancePaymentTerms() :
            new AdvancePaymentTerms();
    advancePaymentTerms.setAdvancePercent(advancePaymentTermsDTO.getAdvancePercent());
    advancePaymentTerms.setInvoicePeriod(advancePaymentTermsDTO.getInvoicePeriod());
    advancePaymentTerms.setIsRecurring(advancePaymentTermsDTO.getIsRecurring());
    advancePaymentTerms.setPaymentInvoiceType(advancePaymentTermsDTO.getPaymentInvoiceType());
    return advancePaymentTerms;
  }

  /**
   * An empty slab list lets createNonAdvanceTerms deactivate the old slabs without a null check on
   * a new row.
   */
  private NonAdvancePaymentTerms newNonAdvancePaymentTerms() {
    NonAdvancePaymentTerms nonAdvancePaymentTerms = new NonAdvancePaymentTerms();
    nonAdvancePaymentTerms.setPaymentSlabs(Collections.emptyList());
    return nonAdvancePaymentTerms;
  }

  private NonAdvancePaymentTerms createNonAdvanceTerms(NonAdvanceTermsDTO paymentTermsDTO,
                                                       PurchaseOrderTerms terms) {
    // Reuses the stored non-advance row, but all its slabs are deactivated and a fresh slab list
    // is built from the request every time.
    NonAdvancePaymentTerms nonAdvancePaymentTerms =
        terms.getNonAdvancePaymentTerms() != null? terms.getNonAdvancePaymentTerms() :
            newNonAdvancePaymentTerms();
    nonAdvancePaymentTerms.setPurchaseOrderDateType(paymentTermsDTO.getPurchaseOrderDateType());
    nonAdvancePaymentTerms
        .getPaymentSlabs()
        .forEach(paymentSlab -> paymentSlab.setActive(false));
    nonAdvancePaymentTerms.setPaymentSlabs(
        paymentTermsDTO.getPaymentSlabs().stream()
        .map(paymentSlabDTO ->
            PaymentSlab.builder()
            .percentage(paymentSlabDTO.getPercentage())
            .period(paymentSlabDTO.getPeriod())
            .nonAdvancePayment(nonAdvancePaymentTerms)
            .build())
        .collect(Collectors.toList()));
    return nonAdvancePaymentTerms;
  }

  /**
   * Builds the terms DTO, parsing the stored special-instruction JSON back into a list; isAdvanced
   * is true exactly when advance terms are stored.
   */
  private TermsDTO getPurchaseOrderTerms(PurchaseOrderTerms purchaseOrderTerms) {
    ObjectMapper objMapper = new ObjectMapper();
    List specialInstructions;
    try {
      specialInstructions = objMapper.readValue(purchaseOrderTerms.getSpecialInstruction(), List.class);
    } catch (IOException e) {
      log.error("{}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException("Something went wrong");
    }
    return TermsDTO.builder()
        .freightTerms(purchaseOrderTerms.getFreightTerms())
        .isAdvanced(purchaseOrderTerms.getAdvancePaymentTerms() != null)
        .advancePaymentTerms(
            purchaseOrderTerms.getAdvancePaymentTerms() != null ?
                createAdvanceTermsDTO(purchaseOrderTerms.getAdvancePaymentTerms()) :
                null)
        .nonAdvanceTerms(createNonAdvanceTermsDTO(purchaseOrderTerms.getNonAdvancePaymentTerms()))
        .warrantyStart(purchaseOrderTerms.getWarrantyStart())
        .freightCharges(purchaseOrderTerms.getFreightCharges())
        .specialInstruction(specialInstructions)
        .isInsuranceVendor(purchaseOrderTerms.getIsInsuranceVendor())
        .isOnSite(purchaseOrderTerms.getIsOnSite())
        .isPostFacto(purchaseOrderTerms.getIsPostFacto())
        .warrantyPeriod(purchaseOrderTerms.getWarrantyPeriod())
        .build();
  }

  /**
   * Returns null for missing advance terms, otherwise copies the four stored fields.
   */
  private AdvancePaymentTermsDTO createAdvanceTermsDTO(AdvancePaymentTerms advancePaymentTerms) {
    if (advancePaymentTerms == null) {
      return null;
    }
    return AdvancePaymentTermsDTO.builder()
        .advancePercent(advancePaymentTerms.getAdvancePercent())
        .isRecurring(advancePaymentTerms.getIsRecurring())
        .invoicePeriod(advancePaymentTerms.getInvoicePeriod())
        .paymentInvoiceType(advancePaymentTerms.getPaymentInvoiceType())
        .build();
  }

  /**
   * Returns null when no non-advance terms exist; otherwise copies the date type and every slab's
   * percentage and period, including slabs marked inactive.
   */
  private NonAdvanceTermsDTO createNonAdvanceTermsDTO(NonAdvancePaymentTerms terms) {
    if (terms == null) {
      return null;
    }
    return NonAdvanceTermsDTO.builder()
        .purchaseOrderDateType(terms.getPurchaseOrderDateType())
        .paymentSlabs(
            terms.getPaymentSlabs().stream()
            .map(
                paymentSlabDTO ->
                    PaymentSlabDTO.builder()
                        .percentage(paymentSlabDTO.getPercentage())
                        .period(paymentSlabDTO.getPeriod())
                        .build())
            .collect(Collectors.toList()))
        .build();
  }

  /**
   * Guards GRN changes in a fixed order: the component must not be force closed, the order must
   * not be closed, the change must not exceed the open quantity, and the caller must own the line.
   */
  private void validateGrnDetails(PurchaseOrderComponent purchaseOrderComponent,
      PurchaseRequestComponent purchaseRequestComponent, BigDecimal changeAmount) {
    if (BooleanUtils.isTrue(purchaseOrderComponent.getForceClose())) {
      throw new ExpenseInvoicingException("Component has been force closed");
    }
    if (PurchaseOrderStatus.CLOSED.equals(purchaseOrderComponent.getPurchaseOrder().getStatus())) {
      throw new ExpenseInvoicingException("PO is closed");
    }
    // Only an increase beyond the open quantity is refused; with open 3 a change of 3 passes and 4
    // fails.
    if (changeAmount.compareTo(purchaseOrderComponent.getOpenQuantity()) > 0) {
      throw new ExpenseInvoicingException("Total quantity exceeds order quantity");
    }
    // For request-linked lines the current username must equal the request line's creator; other
    // lines check the current email against the order's requester email instead.
    if (purchaseRequestComponent != null &&
        !UserContext.current().getUsername().equals(purchaseRequestComponent.getCreatedBy())) {
      throw new ExpenseInvoicingException("This PR line item was not raised by you");
    }
    if (purchaseRequestComponent == null &&
        !UserContext.current().getEmail().equals(
            purchaseOrderComponent.getPurchaseOrder().getRequesterDetail().getEmail())) {
      throw new ExpenseInvoicingException("You are not authorized to share GRN for this line item");
    }
  }
}
