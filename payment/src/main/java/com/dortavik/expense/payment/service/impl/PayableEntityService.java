package com.dortavik.expense.payment.service.impl;

import com.dortavik.expense.invoicing.dto.NoteEstimateDTO;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.expense.payment.dto.BulkScheduleWrapperDTO;
import com.dortavik.expense.payment.dto.DisputedPaymentDTO;
import com.dortavik.expense.payment.dto.KnockOffEntityDTO;
import com.dortavik.expense.payment.dto.PayableEntityBulkScheduleDTO;
import com.dortavik.expense.payment.dto.PayableEntityDetailDTO;
import com.dortavik.expense.payment.dto.PayableEntityFilterRequestDTO;
import com.dortavik.expense.payment.dto.PayableEntityLiteDTO;
import com.dortavik.expense.payment.dto.PayableEntityScheduleDTO;
import com.dortavik.expense.payment.dto.ScheduledPaymentDTO;
import com.dortavik.expense.payment.entity.mysql.BankAccountDetail;
import com.dortavik.expense.payment.entity.mysql.PayableEntity;
import com.dortavik.expense.payment.entity.mysql.PayableEntityComponent;
import com.dortavik.expense.payment.entity.mysql.PayableEntity_;
import com.dortavik.expense.payment.entity.mysql.PaymentBatch;
import com.dortavik.expense.payment.entity.mysql.base.BaseEntity_;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.payment.enums.PayableEntityComponentType;
import com.dortavik.expense.payment.enums.PayableEntityType;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;
import com.dortavik.expense.payment.exception.ExpensePaymentException;
import com.dortavik.expense.payment.repository.mysql.BankAccountDetailRepository;
import com.dortavik.expense.payment.repository.mysql.PayableEntityRepository;
import com.dortavik.expense.payment.utils.CommonUtils;
import com.dortavik.expense.payment.utils.Constants;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.PaymentDetailDTO;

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
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lists, schedules, knocks off and clears payables. Each payable carries total, cleared, disputed
 * and unscheduled amounts, and the methods here move amounts between them.
 */
@Slf4j
@Service
public class PayableEntityService {

  /**
   * Ledger remark that marks a batch as cleared. markPaid returns early when it finds this remark,
   * so a repeated call does not add cleared amounts twice.
   */
  private static final String PAYABLES_CLEARED = "Payables cleared";

  @Autowired
  private PayableEntityRepository payableEntityRepository;

  @Autowired
  private PayableComponentService payableComponentService;

  @Autowired
  private PaymentBatchService paymentBatchService;

  @Autowired
  private VmsClientService vmsClientService;

  @Autowired
  private BankAccountDetailRepository bankAccountDetailRepository;

  @Autowired
  private EntityApprovalService entityApprovalService;

  @PersistenceContext
  private EntityManager entityManager;

  @Transactional(readOnly = true)
  public PaginatedResponse<PayableEntityLiteDTO> list(PayableEntityFilterRequestDTO filter, Integer page,
      Integer size) {
    PageRequest pageRequest = CommonUtils.sanitizePageRequest(size, page);
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
    Root<PayableEntity> root = countQuery.from(PayableEntity.class);
    // Count and page use the same predicates, so the total matches the filtered rows.
    countQuery.select(cb.count(root)).where(predicates(cb, root, filter));
    Long count = entityManager.createQuery(countQuery).getSingleResult();
    // Pages are 1-based here: page 1 starts at offset 0, and page 3 of size 20 starts at offset
    // 40.
    List<PayableEntity> entities = entityManager.createQuery(filterQuery(filter))
        .setFirstResult((pageRequest.getPageNumber() - 1) * pageRequest.getPageSize())
        .setMaxResults(pageRequest.getPageSize()).getResultList();
    // Vendor names for the whole page come from one call. A code missing from the map shows an
    // empty name.
    Map<String, String> vendorNames = vmsClientService.getVendorNameMap(
        entities.stream().map(PayableEntity::getVendorCode).collect(Collectors.toList()));
    List<PayableEntityLiteDTO> content = entities.stream().map(entity -> PayableEntityLiteDTO.builder()
        .identifier(entity.getEntityIdentifier())
        .vendorName(vendorNames.getOrDefault(entity.getVendorCode(), ""))
        .vendorCode(entity.getVendorCode())
        .expenseType(entity.getExpenseType())
        .dueDate(entity.getDueDate())
        .entityType(entity.getEntityType())
        .referenceId(entity.getReferenceNumber())
        .dueStatus(entity.getDueStatus())
        .totalAmount(entity.getTotalAmount())
        .clearedAmount(entity.getClearedAmount())
        .disputedAmount(entity.getDisputedAmount())
        .unscheduledAmount(entity.getUnscheduledAmount())
        .isSuggested(entity.getIsSuggested())
        .build()).collect(Collectors.toList());
    return new PaginatedResponse<>(content, count, pageRequest.getPageNumber(), pageRequest.getPageSize());
  }

  /**
   * Preview of bulkSchedule. For each vendor the knock-off is the smaller of its unscheduled total
   * and its open debit notes, and the rest is payable. For example, 1000 unscheduled against 300
   * of debit notes knocks off 300 and leaves 700.
   */
  @Transactional(readOnly = true)
  public Response<PayableEntityBulkScheduleDTO> showBulkScheduleData(PayableEntityFilterRequestDTO filter) {
    List<PayableEntity> entities = getSchedulable(filter);
    // TreeMap returns vendors in code order.
    Map<String, BigDecimal> payablePerVendor = new TreeMap<>();
    entities.forEach(entity -> payablePerVendor.merge(entity.getVendorCode(), entity.getUnscheduledAmount(),
        BigDecimal::add));
    Map<String, BigDecimal> debitPerVendor = new HashMap<>();
    getDebitNotes(payablePerVendor.keySet()).forEach(debitNote -> debitPerVendor
        .merge(debitNote.getVendorCode(), debitNote.getDebitNoteOpenAmount(), BigDecimal::add));
    List<PayableEntityBulkScheduleDTO.VendorKnockOfData> vendorKnockOfData = new ArrayList<>();
    BigDecimal knockedOf = BigDecimal.ZERO;
    BigDecimal payable = BigDecimal.ZERO;
    for (Map.Entry<String, BigDecimal> vendor : payablePerVendor.entrySet()) {
      BigDecimal vendorKnockOf = vendor.getValue().min(debitPerVendor.getOrDefault(vendor.getKey(), BigDecimal.ZERO));
      // A vendor with no debit notes knocks off zero. It is left out of vendorKnockOfData but
      // still adds its full amount to payable.
      if (vendorKnockOf.signum() > 0) {
        PayableEntityBulkScheduleDTO.VendorKnockOfData data = new PayableEntityBulkScheduleDTO.VendorKnockOfData();
        data.setVendorCode(vendor.getKey());
        data.setKnockedOfAmount(vendorKnockOf);
        vendorKnockOfData.add(data);
      }
      knockedOf = knockedOf.add(vendorKnockOf);
      payable = payable.add(vendor.getValue().subtract(vendorKnockOf));
    }
    return new Response<>(PayableEntityBulkScheduleDTO.builder().vendorKnockOfData(vendorKnockOfData)
        .entityCount((long) entities.size()).knockedOfAmount(knockedOf).payableAmount(payable).build());
  }

  /**
   * Knocks off debit notes only for vendors listed in knockOffVendorCodes. Whatever is still
   * unscheduled then goes into a payment batch for the given date.
   */
  @Transactional
  public Response<String> bulkSchedule(BulkScheduleWrapperDTO wrapper) {
    List<PayableEntity> entities = getSchedulable(wrapper.getRequestDTO());
    Map<String, List<PayableEntity>> debitNotes = getDebitNotes(wrapper.getKnockOffVendorCodes()).stream()
        .collect(Collectors.groupingBy(PayableEntity::getVendorCode));
    Map<String, PaymentDetailDTO> paymentDetails = new HashMap<>();
    BigDecimal knockedOff = BigDecimal.ZERO;
    int scheduled = 0;
    for (PayableEntity entity : entities) {
      // Debit notes are tried in turn. Each amount is capped by both the payable's current
      // unscheduled amount and the note's open amount, and non-positive amounts are skipped.
      for (PayableEntity debitNote : debitNotes.getOrDefault(entity.getVendorCode(), Collections.emptyList())) {
        BigDecimal amount = entity.getUnscheduledAmount().min(debitNote.getDebitNoteOpenAmount());
        if (amount.signum() > 0) {
          payableComponentService.getDebitNoteComponent(entity, debitNote, amount);
          knockedOff = knockedOff.add(amount);
        }
      }
      // Only a payable with something left unscheduled gets a payment batch. Its components are
      // saved either way.
      if (entity.getUnscheduledAmount().signum() > 0) {
        paymentBatchService.createPaymentBatch(entity, getPaymentDetail(entity, paymentDetails),
            entity.getUnscheduledAmount(), wrapper.getPaymentDate());
        scheduled++;
      }
      saveComponents(entity);
    }
    return new Response<>(String.format("%d payables scheduled, %s knocked off against debit notes",
        scheduled, knockedOff));
  }

  /**
   * Builds the edit view of one payable. Knock-off candidates are the open debit notes, advance
   * payments and advance collections of the same vendor. The view also holds the payable's current
   * scheduled and disputed components.
   */
  @Transactional(readOnly = true)
  public Response<PayableEntityScheduleDTO> showOneScheduleData(String identifier) {
    PayableEntityScheduleDTO scheduleDTO = payableEntityRepository.getUnscheduledAmount(identifier);
    if (scheduleDTO == null) {
      throw new ExpensePaymentException("Invalid payable identifier: " + identifier);
    }
    String vendorCode = scheduleDTO.getVendorCode();
    List<KnockOffEntityDTO> knockOffs = new ArrayList<>(payableEntityRepository.getOpenAmountForDebitNote(vendorCode));
    knockOffs.addAll(payableEntityRepository.getOpenAmountForAdvancePayment(vendorCode,
        PayableEntityType.ADVANCE_PAYMENT));
    knockOffs.addAll(payableEntityRepository.getOpenAmountForAdvanceCollection(vendorCode));
    // Candidates with a null or non-positive open amount cannot be knocked off.
    knockOffs.removeIf(knockOff -> knockOff.getOpenAmount() == null || knockOff.getOpenAmount().signum() <= 0);
    List<DisputedPaymentDTO> disputes = payableComponentService.getDisputedComponents(identifier);
    scheduleDTO.setKnockOffEntityDTOS(knockOffs);
    scheduleDTO.setScheduledPaymentDTOS(payableComponentService.getScheduledPayments(identifier));
    scheduleDTO.setDisputedPaymentDTOS(disputes);
    scheduleDTO.setDisputedAmount(disputes.stream().map(DisputedPaymentDTO::getAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add));
    // The view starts with no knock-off selected, so the payable amount equals the unscheduled
    // amount.
    scheduleDTO.setKnockedOffAmount(BigDecimal.ZERO);
    scheduleDTO.setPayableAmount(scheduleDTO.getUnscheduledAmount());
    return new Response<>(scheduleDTO);
  }

  /**
   * Applies an edited plan. Scheduled and disputed components whose ids are missing from the plan
   * are withdrawn first. Then checked knock-offs, new disputes and new payments are applied. The
   * unscheduled amount may go negative along the way; it is checked only once, at the end.
   */
  @Transactional
  public Response<String> scheduleOne(PayableEntityScheduleDTO plan) {
    PayableEntity entity = getByIdentifier(plan.getEntityIdentifier());
    List<PayableEntityComponent> components = entity.getPayableEntityComponents();
    Set<Long> keptPayments = ids(plan.getScheduledPaymentDTOS(), ScheduledPaymentDTO::getId);
    Set<Long> keptDisputes = ids(plan.getDisputedPaymentDTOS(), DisputedPaymentDTO::getId);
    for (PayableEntityComponent component : new ArrayList<>(components)) {
      if (PayableEntityComponentType.SCHEDULED == component.getPayableEntityComponentType()
          && !keptPayments.contains(component.getId())) {
        unschedule(entity, component);
      } else if (PayableEntityComponentType.DISPUTED == component.getPayableEntityComponentType()
          && !keptDisputes.contains(component.getId())) {
        // A withdrawn dispute is deactivated, not removed, and its amount moves from disputed back
        // to unscheduled.
        component.setActive(Boolean.FALSE);
        entity.setDisputedAmount(entity.getDisputedAmount().subtract(component.getAmount()));
        entity.setUnscheduledAmount(entity.getUnscheduledAmount().add(component.getAmount()));
      }
    }
    for (KnockOffEntityDTO knockOff : nullToEmpty(plan.getKnockOffEntityDTOS())) {
      // Only checked rows with a positive amount are knocked off. Each target is loaded by
      // identifier, and an unknown identifier throws.
      if (Boolean.TRUE.equals(knockOff.getIsChecked()) && knockOff.getKnockOffAmount() != null
          && knockOff.getKnockOffAmount().signum() > 0) {
        knockOff(entity, getByIdentifier(knockOff.getIdentifier()), knockOff.getKnockOffAmount());
      }
    }
    for (DisputedPaymentDTO dispute : nullToEmpty(plan.getDisputedPaymentDTOS())) {
      // Entries that already have an id are existing components and are kept as they are. Only
      // entries without an id are created.
      if (dispute.getId() == null) {
        components.add(payableComponentService.getDisputedComponent(entity, dispute.getAmount(),
            dispute.getDisputedReason()));
        entity.setDisputedAmount(entity.getDisputedAmount().add(dispute.getAmount()));
        entity.setUnscheduledAmount(entity.getUnscheduledAmount().subtract(dispute.getAmount()));
      }
    }
    Map<String, PaymentDetailDTO> paymentDetails = new HashMap<>();
    for (ScheduledPaymentDTO payment : nullToEmpty(plan.getScheduledPaymentDTOS())) {
      if (payment.getId() == null) {
        paymentBatchService.createPaymentBatch(entity, getPaymentDetail(entity, paymentDetails),
            payment.getAmount(),
            CommonUtils.getStartOfDayFromDateId(payment.getScheduledPaymentDay()).getMillis());
      }
    }
    // For example, 500 unscheduled with a new 600 dispute leaves -100 and throws.
    if (entity.getUnscheduledAmount().signum() < 0) {
      throw new ExpensePaymentException(String.format(
          "Knock-offs, disputes and payments exceed the unscheduled amount of %s", entity.getEntityIdentifier()));
    }
    saveComponents(entity);
    return new Response<>(entity.getEntityIdentifier());
  }

  /**
   * The payable's own components are debits. Components on other payables that point at this one
   * through associateId are credits, labelled with the owning payable. All entries are sorted by
   * creation time, with null times first.
   */
  @Transactional(readOnly = true)
  public PayableEntityDetailDTO getClearingEntries(String identifier) {
    PayableEntity entity = getByIdentifier(identifier);
    List<PayableEntityDetailDTO.ClearingEntryDTO> entries = new ArrayList<>();
    for (PayableEntityComponent component : entity.getPayableEntityComponents()) {
      entries.add(clearingEntry(component, entity, reference(component), component.getAmount(), null));
    }
    for (PayableEntityComponent component : payableComponentService.getByAssociateId(entity.getId())) {
      PayableEntity owner = component.getPayableEntity();
      entries.add(clearingEntry(component, owner, describe(owner), null, component.getAmount()));
    }
    entries.sort(Comparator.comparing(PayableEntityDetailDTO.ClearingEntryDTO::getEntryDate,
        Comparator.nullsFirst(Comparator.naturalOrder())));
    return PayableEntityDetailDTO.builder()
        .payableEntityType(entity.getEntityType())
        .entityIdentifier(entity.getEntityIdentifier())
        .totalAmount(entity.getTotalAmount())
        .clearedAmount(entity.getClearedAmount())
        .disputedAmount(entity.getDisputedAmount())
        .unscheduledAmount(entity.getUnscheduledAmount())
        .clearingEntries(entries)
        .build();
  }

  /**
   * Toggles isSuggested; a null flag counts as false and becomes true. Identifiers that match no
   * payable are ignored.
   */
  @Transactional
  public void flipSuggestion(List<String> identifiers) {
    if (CollectionUtils.isEmpty(identifiers)) {
      return;
    }
    List<PayableEntity> entities = payableEntityRepository.findByEntityIdentifierIn(identifiers);
    for (PayableEntity entity : entities) {
      entity.setOwnerAssetId(entity.getEntityIdentifier());
      entity.setIsSuggested(!Boolean.TRUE.equals(entity.getIsSuggested()));
    }
    payableEntityRepository.saveAll(entities);
  }

  public Response<Collection<String>> getBankAccountIdentifiers() {
    return new Response<>(bankAccountDetailRepository.findAll().stream()
        .map(BankAccountDetail::getAccountIdentifier).collect(Collectors.toList()));
  }

  /**
   * Adds each scheduled component of the batch to its payable's cleared amount and marks the
   * payable PAID once cleared reaches total. The PAYABLES_CLEARED ledger entry recorded afterwards
   * makes a second call for the same batch return early.
   */
  @Transactional
  public void markPaid(String batchId) {
    List<PayableEntityComponent> components = payableComponentService.getByBatchIdentifierAndComponentType(
        batchId, Collections.singletonList(PayableEntityComponentType.SCHEDULED));
    if (components.isEmpty() || entityApprovalService.getEntityLedger(batchId, EntityType.PAYMENT_BATCH.name())
        .stream().anyMatch(entry -> PAYABLES_CLEARED.equals(entry.getRemarks()))) {
      return;
    }
    for (PayableEntityComponent component : components) {
      PayableEntity entity = component.getPayableEntity();
      entity.setClearedAmount(entity.getClearedAmount().add(component.getAmount()));
      if (entity.getClearedAmount().compareTo(entity.getTotalAmount()) >= 0) {
        entity.setDueStatus(DueStatus.PAID);
      }
    }
    // The transition keeps the batch's current status as both from and to state and carries the
    // remark. The status is read from the first component's batch, since all components were
    // fetched by this batch id.
    String status = components.get(0).getBatch().getPaymentBatchDetail().getPaymentStatus().name();
    entityApprovalService.recordTransition(EntityAction.builder().entityCode(batchId)
        .entityType(EntityType.PAYMENT_BATCH).fromStateCode(status).toStateCode(status)
        .remarks(PAYABLES_CLEARED).build());
  }

  /**
   * Open amount per identifier, using the same rules as the repository queries. Advance payments
   * use cleared minus knocked off, advance collections use total minus knocked off, and every
   * other type uses total minus cleared. Identifiers that are not found are left out of the map.
   */
  @Transactional(readOnly = true)
  public Map<String, BigDecimal> getOpenAmount(List<String> entityIdentifiers) {
    Map<String, BigDecimal> openAmounts = new HashMap<>();
    if (CollectionUtils.isEmpty(entityIdentifiers)) {
      return openAmounts;
    }
    for (PayableEntity entity : payableEntityRepository.findByEntityIdentifierIn(entityIdentifiers)) {
      BigDecimal knockedOff = payableComponentService.getByAssociateId(entity.getId()).stream()
          .map(PayableEntityComponent::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
      switch (entity.getEntityType()) {
        case ADVANCE_PAYMENT:
          openAmounts.put(entity.getEntityIdentifier(), entity.getClearedAmount().subtract(knockedOff));
          break;
        case ADVANCE_COLLECTION:
          openAmounts.put(entity.getEntityIdentifier(), entity.getTotalAmount().subtract(knockedOff));
          break;
        default:
          openAmounts.put(entity.getEntityIdentifier(), entity.getTotalAmount().subtract(entity.getClearedAmount()));
      }
    }
    return openAmounts;
  }

  @Transactional
  public void createPayableEntity(NoteEstimateDTO estimate) {
    // Skips estimates whose identifier already has a payable, so a repeated call changes nothing.
    if (payableEntityRepository.findByEntityIdentifier(estimate.getEstimateIdentifier()) != null) {
      log.info("Payable {} exists already, skipping", estimate.getEstimateIdentifier());
      return;
    }
    PayableEntityType entityType = getPayableEntityType(estimate);
    // Receivable types start with nothing to schedule; all other types start fully unscheduled.
    boolean receivable = Constants.RECEIVABLE_ENTITY.contains(entityType);
    PayableEntity entity = PayableEntity.builder()
        .entityIdentifier(estimate.getEstimateIdentifier())
        .entityType(entityType)
        .vendorCode(estimate.getVendorCode())
        .vendorSiteCode(getSiteCode(estimate.getVendorAddressCode()))
        .expenseType(estimate.getExpenseType())
        .referenceNumber(estimate.getReferenceNumber())
        .dueDate(estimate.getDueDate())
        .postingDate(estimate.getApprovalDate())
        .dueStatus(estimate.getDueDate() != null && estimate.getDueDate() < getStartOfToday()
            ? DueStatus.DUE : DueStatus.NOT_DUE)
        .totalAmount(estimate.getTotalAmount())
        .clearedAmount(BigDecimal.ZERO)
        .disputedAmount(BigDecimal.ZERO)
        .unscheduledAmount(receivable ? BigDecimal.ZERO : estimate.getTotalAmount())
        .isSuggested(Boolean.FALSE)
        .payableEntityComponents(new ArrayList<>())
        .build();
    for (PayableEntityComponent component : payableComponentService.getEntityComponents(entity)) {
      entity.getPayableEntityComponents().add(component);
      // Components from the estimate adjust the amounts differently for receivable and payable
      // types.
      if (receivable) {
        entity.clearDebitNoteAmount(component.getAmount());
      } else {
        entity.adjustDebitComponentAmount(component.getAmount());
      }
    }
    payableEntityRepository.save(entity);
    saveComponents(entity);
  }

  /**
   * Moves NOT_DUE payables whose due date is before the start of today to DUE. A due date exactly
   * at midnight today stays NOT_DUE until the next run after that day.
   */
  @Transactional
  public void updateDueStatus() {
    List<PayableEntity> entities =
        payableEntityRepository.findByDueDateBeforeAndDueStatus(getStartOfToday(), DueStatus.NOT_DUE);
    entities.forEach(entity -> entity.setDueStatus(DueStatus.DUE));
    payableEntityRepository.saveAll(entities);
    log.info("{} payables fell due", entities.size());
  }

  /**
   * Returns null instead of throwing when the id is unknown.
   */
  public PayableEntity getById(Long id) {
    return payableEntityRepository.findById(id).orElse(null);
  }

  private PayableEntity getByIdentifier(String identifier) {
    PayableEntity entity = payableEntityRepository.findByEntityIdentifier(identifier);
    if (entity == null) {
      throw new ExpensePaymentException("Invalid payable identifier: " + identifier);
    }
    return entity;
  }

  private void saveComponents(PayableEntity entity) {
    List<PayableEntityComponent> components = new ArrayList<>(entity.getPayableEntityComponents());
    // New components (null id) sort first because false orders before true. List.sort is stable,
    // so order within each group is kept. PayableEntityTdsService saves new components first in
    // the same way.
    components.sort(Comparator.comparing(component -> component.getId() != null));
    payableComponentService.persist(components);
  }

  private CriteriaQuery<PayableEntity> filterQuery(PayableEntityFilterRequestDTO filter) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<PayableEntity> query = cb.createQuery(PayableEntity.class);
    Root<PayableEntity> root = query.from(PayableEntity.class);
    // Ordering by due date and then id keeps paging deterministic when due dates tie.
    return query.select(root).where(predicates(cb, root, filter))
        .orderBy(cb.asc(root.get(PayableEntity_.dueDate)), cb.asc(root.get(BaseEntity_.id)));
  }

  private Predicate[] predicates(CriteriaBuilder cb, Root<PayableEntity> root, PayableEntityFilterRequestDTO filter) {
    List<Predicate> predicates = new ArrayList<>();
    // Due status is always a condition; every other filter applies only when it is set.
    predicates.add(cb.equal(root.get(PayableEntity_.dueStatus), filter.getDueStatus()));
    if (Boolean.TRUE.equals(filter.getExcludeScheduled())) {
      predicates.add(cb.greaterThan(root.get(PayableEntity_.unscheduledAmount), BigDecimal.ZERO));
    }
    if (CollectionUtils.isNotEmpty(filter.getEntityIds())) {
      predicates.add(root.get(PayableEntity_.entityIdentifier).in(filter.getEntityIds()));
    }
    if (CollectionUtils.isNotEmpty(filter.getVendorCodes())) {
      predicates.add(root.get(PayableEntity_.vendorCode).in(filter.getVendorCodes()));
    }
    if (CollectionUtils.isNotEmpty(filter.getExpenseTypes())) {
      predicates.add(root.get(PayableEntity_.expenseType).in(filter.getExpenseTypes()));
    }
    if (filter.getDueFrom() != null) {
      predicates.add(cb.greaterThanOrEqualTo(root.get(PayableEntity_.dueDate), filter.getDueFrom()));
    }
    if (filter.getDueTo() != null) {
      predicates.add(cb.lessThanOrEqualTo(root.get(PayableEntity_.dueDate), filter.getDueTo()));
    }
    if (filter.getIsSuggested() != null) {
      predicates.add(cb.equal(root.get(PayableEntity_.isSuggested), filter.getIsSuggested()));
    }
    return predicates.toArray(new Predicate[0]);
  }

  private List<PayableEntity> getSchedulable(PayableEntityFilterRequestDTO filter) {
    // Payables with nothing unscheduled are dropped in memory, whatever excludeScheduled says.
    return entityManager.createQuery(filterQuery(filter)).getResultList().stream()
        .filter(entity -> entity.getUnscheduledAmount().signum() > 0).collect(Collectors.toList());
  }

  private List<PayableEntity> getDebitNotes(Collection<String> vendorCodes) {
    // An empty vendor set returns an empty list without running the IN query.
    return CollectionUtils.isEmpty(vendorCodes) ? Collections.<PayableEntity>emptyList()
        : payableEntityRepository.getDebitNoteByVendorCode(vendorCodes);
  }

  /**
   * Caches one vmsClientService lookup per vendor site and expense type for the current call. For
   * example, three payables with the same site and type share one lookup.
   */
  private PaymentDetailDTO getPaymentDetail(PayableEntity entity, Map<String, PaymentDetailDTO> paymentDetails) {
    return paymentDetails.computeIfAbsent(entity.getVendorSiteCode() + ":" + entity.getExpenseType(),
        key -> vmsClientService.getPaymentDetail(entity.getVendorSiteCode(), entity.getExpenseType()));
  }

  /**
   * Only debit notes, advance payments and advance collections can be knocked off; any other type
   * throws.
   */
  private void knockOff(PayableEntity entity, PayableEntity other, BigDecimal amount) {
    switch (other.getEntityType()) {
      case DEBIT_NOTE:
        payableComponentService.getDebitNoteComponent(entity, other, amount);
        break;
      case ADVANCE_PAYMENT:
        payableComponentService.getAdvancePaymentComponent(entity, other, amount,
            PayableEntityComponentType.ADVANCE_PAYMENT);
        break;
      case ADVANCE_COLLECTION:
        payableComponentService.getAdvancePaymentComponent(entity, other, amount,
            PayableEntityComponentType.ADVANCE_COLLECTION);
        break;
      default:
        throw new ExpensePaymentException(String.format("%s %s cannot be knocked off",
            other.getEntityType().getDisplayName(), other.getEntityIdentifier()));
    }
  }

  /**
   * A payment can be withdrawn only while its batch is SCHEDULED or READY_FOR_PAYMENT. The batch
   * loses the amount and one entity, and is deactivated once its amount is zero or below. For
   * example, a 300 batch losing a 300 payment goes inactive.
   */
  private void unschedule(PayableEntity entity, PayableEntityComponent payment) {
    PaymentBatch batch = payment.getBatch();
    PaymentEntityStatus status = batch.getPaymentBatchDetail().getPaymentStatus();
    if (!(PaymentEntityStatus.SCHEDULED.equals(status) || PaymentEntityStatus.READY_FOR_PAYMENT.equals(status))) {
      throw new ExpensePaymentException(String.format(
          "cannot withdraw a payment of batch %s with status: %s", batch.getIdentifier(), status));
    }
    payment.setActive(Boolean.FALSE);
    batch.setAmount(batch.getAmount().subtract(payment.getAmount()));
    batch.setEntityCount(batch.getEntityCount() - 1L);
    if (batch.getAmount().signum() <= 0) {
      batch.setActive(Boolean.FALSE);
    }
    entity.setUnscheduledAmount(entity.getUnscheduledAmount().add(payment.getAmount()));
  }

  private String reference(PayableEntityComponent component) {
    // Associated components are labelled with the payable they point at, or null when that payable
    // is not found.
    if (component.getPayableEntityComponentType().isAssociated()) {
      PayableEntity associate = getById(component.getAssociateId());
      return associate == null ? null : describe(associate);
    }
    switch (component.getPayableEntityComponentType()) {
      case SCHEDULED:
        return component.getBatch() == null ? null : component.getBatch().getIdentifier();
      case DISPUTED:
        return component.getDisputedReason();
      default:
        return component.getPayableEntityComponentType().getDisplayString();
    }
  }

  private static String describe(PayableEntity entity) {
    return entity.getEntityType().getDisplayName() + " (" + entity.getEntityIdentifier() + ")";
  }

  private static PayableEntityDetailDTO.ClearingEntryDTO clearingEntry(PayableEntityComponent component,
      PayableEntity parent, String reference, BigDecimal debitAmount, BigDecimal creditAmount) {
    return PayableEntityDetailDTO.ClearingEntryDTO.builder()
        .entryDate(component.getCreatedTimestamp())
        .parentIdentifier(parent.getEntityIdentifier())
        .payableEntityComponentType(component.getPayableEntityComponentType())
        .reference(reference)
        .debitAmount(debitAmount)
        .creditAmount(creditAmount)
        .componentIdentifier(component.getId())
        .componentTypeDisplayString(component.getPayableEntityComponentType().getDisplayString())
        .build();
  }

  /**
   * A debit note maps to DEBIT_NOTE and any other note to CREDIT_NOTE. Every estimate type other
   * than NOTE and ADVANCE_COLLECTION maps to INVOICE.
   */
  private static PayableEntityType getPayableEntityType(NoteEstimateDTO estimate) {
    switch (estimate.getEstimateType()) {
      case NOTE:
        return NoteType.DEBIT.equals(estimate.getNoteType()) ? PayableEntityType.DEBIT_NOTE
            : PayableEntityType.CREDIT_NOTE;
      case ADVANCE_COLLECTION:
        return PayableEntityType.ADVANCE_COLLECTION;
      default:
        return PayableEntityType.INVOICE;
    }
  }

  /**
   * Takes the part after the first colon: "A:B" and "A:B:C" both give "B". A code with no colon,
   * or nothing after its colon, is returned whole.
   */
  private static String getSiteCode(String vendorAddressCode) {
    if (vendorAddressCode == null) {
      return null;
    }
    String[] parts = vendorAddressCode.split(":");
    return parts.length > 1 ? parts[1] : vendorAddressCode;
  }

  /**
   * Midnight today in Constants.IST, as epoch millis.
   */
  private static long getStartOfToday() {
    return DateTime.now(Constants.IST).withTimeAtStartOfDay().getMillis();
  }

  /**
   * Null items give an empty set. Null ids, which belong to new entries, are left out.
   */
  private static <T> Set<Long> ids(List<T> items, Function<T, Long> id) {
    return nullToEmpty(items).stream().map(id).filter(Objects::nonNull).collect(Collectors.toSet());
  }

  private static <T> List<T> nullToEmpty(List<T> items) {
    return items == null ? Collections.<T>emptyList() : items;
  }
}
