/*
 * Builds, persists and looks up the components that split a payable entity's amount into TDS,
 * debit-note, advance, scheduled and disputed parts. The factory methods create unsaved
 * PayableEntityComponent objects. Only the debit-note and advance factories also add the component
 * to the parent's collection and adjust the parent's totals; the others just set the
 * back-reference. persist stamps every component with an owner identifier before a bulk save, and
 * the lookup methods delegate to the repository.
 */
package com.dortavik.expense.payment.service.impl;

import com.dortavik.expense.payment.dto.DisputedPaymentDTO;
import com.dortavik.expense.payment.dto.ScheduledPaymentDTO;
import com.dortavik.expense.payment.entity.mysql.PayableEntity;
import com.dortavik.expense.payment.entity.mysql.PayableEntityComponent;
import com.dortavik.expense.payment.entity.mysql.PaymentBatch;
import com.dortavik.expense.payment.enums.PayableEntityComponentType;
import com.dortavik.expense.payment.repository.mysql.PayableEntityComponentRepository;
import com.dortavik.expense.payment.utils.CommonUtils;
import com.dortavik.expense.payment.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PayableComponentService {

  @Autowired
  private PayableEntityComponentRepository componentRepository;

  @Autowired
  private VmsClientService vmsClientService;

  List<ScheduledPaymentDTO> getScheduledPayments(String entityIdentifier) {
    return componentRepository.getScheduledComponents(entityIdentifier);
  }

  List<DisputedPaymentDTO> getDisputedComponents(String entityIdentifier) {
    return componentRepository.getDisputedComponents(entityIdentifier);
  }

  /**
   * A null or empty collection returns a new empty list without calling the repository.
   */
  Collection<PayableEntityComponent> persist(Collection<PayableEntityComponent> components) {
    if (CollectionUtils.isEmpty(components)) {
      return new ArrayList<>(0);
    }
    // The owner identifier is taken from the first component's parent and applied to every
    // component, so a batch that mixes parents gets the first parent's identifier.
    String ownerId = components.iterator().next().getPayableEntity().getEntityIdentifier();
    components.forEach(payableEntityComponent -> payableEntityComponent.setOwnerAssetId(ownerId));
    return componentRepository.saveAll(components);
  }

  /**
   * Only a computed TDS component is returned, in an immutable singleton list.
   */
  List<PayableEntityComponent> getEntityComponents(PayableEntity payableEntity) {
    return Collections.singletonList(getTdsComponent(payableEntity));
  }

  /**
   * Links the debit note by id, adds the component to the entity, then lowers the entity's debit
   * total and clears the same amount from the debit note. Both entities are changed in memory
   * only, and saving them is left to the caller.
   */
  public PayableEntityComponent getDebitNoteComponent(PayableEntity entity, PayableEntity debitNote,
      BigDecimal clearAmount) {
    PayableEntityComponent debitComponent = new PayableEntityComponent();
    debitComponent.setAmount(clearAmount);
    debitComponent.setAssociateId(debitNote.getId());
    debitComponent.setPayableEntity(entity);
    entity.getPayableEntityComponents().add(debitComponent);
    debitComponent.setPayableEntityComponentType(PayableEntityComponentType.DEBIT_NOTE);
    entity.adjustDebitComponentAmount(clearAmount);
    debitNote.clearDebitNoteAmount(clearAmount);
    return debitComponent;
  }

  /**
   * The caller picks the component type. Unlike the debit-note case, only the target entity's
   * total is adjusted, and the advance entity itself is left unchanged.
   */
  public PayableEntityComponent getAdvancePaymentComponent(PayableEntity entity,
      PayableEntity advancePaymentEntity,
      BigDecimal clearAmount, PayableEntityComponentType type) {
    PayableEntityComponent advComponent = new PayableEntityComponent();
    advComponent.setAmount(clearAmount);
    advComponent.setAssociateId(advancePaymentEntity.getId());
    advComponent.setPayableEntity(entity);
    entity.getPayableEntityComponents().add(advComponent);
    advComponent.setPayableEntityComponentType(type);
    entity.adjustAdvancePaymentComponentAmount(clearAmount);
    return advComponent;
  }

  /**
   * The payment date is stored as the day value from CommonUtils.getDaysLocalEpoch. The component
   * is not added to the entity's collection here.
   */
  public PayableEntityComponent getScheduledComponent(PayableEntity entity, PaymentBatch batch,
      BigDecimal amount, Long paymentDate) {
    PayableEntityComponent scheduledComponent = new PayableEntityComponent();
    scheduledComponent.setPayableEntityComponentType(PayableEntityComponentType.SCHEDULED);
    scheduledComponent.setAmount(amount);
    scheduledComponent.setScheduledPaymentDay(CommonUtils.getDaysLocalEpoch(paymentDate));
    scheduledComponent.setPayableEntity(entity);
    scheduledComponent.setBatch(batch);
    return scheduledComponent;
  }

  /**
   * Returns TDS Component for given payableEntity.
   */
  private PayableEntityComponent getTdsComponent(PayableEntity payableEntity) {
    BigDecimal tdsRate;
    // Advance entity types get a zero rate, so their TDS amount is zero and the vendor service is
    // never called for them.
    if (Constants.ADVANCE_ENTITY.contains(payableEntity.getEntityType())) {
      tdsRate = BigDecimal.ZERO;
    } else {
      tdsRate = vmsClientService.getTdsDTOBySiteCode(payableEntity.getVendorSiteCode(),
          payableEntity.getExpenseType())
          .getPercentage();
    }
    // The result keeps the scale of the product: a total of 1000.50 at rate 2 gives 2001.00, and
    // dividing by 100 gives 20.01. A total of 1000.25 gives 20.005, which HALF_DOWN rounds to
    // 20.00.
    BigDecimal tdsAmount =
        payableEntity.getTotalAmount().multiply(tdsRate).divide(new BigDecimal(100),
            RoundingMode.HALF_DOWN);
    return createTdsComponent(payableEntity, tdsAmount);
  }

  /**
   * The disputed reason is set to an empty string rather than null; the component is not added to
   * the entity's collection.
   */
  public PayableEntityComponent createTdsComponent(PayableEntity payableEntity,
      BigDecimal tdsAmount) {
    return PayableEntityComponent.builder().amount(tdsAmount).
        disputedReason("").payableEntity(payableEntity).
        payableEntityComponentType(PayableEntityComponentType.TDS).build();
  }

  /**
   * Only sets the back-reference; the entity's collection and totals are left unchanged.
   */
  public PayableEntityComponent getDisputedComponent(PayableEntity payableEntity,
      BigDecimal amount,
      String reason) {
    PayableEntityComponent disputedComponent = new PayableEntityComponent();
    disputedComponent.setPayableEntityComponentType(PayableEntityComponentType.DISPUTED);
    disputedComponent.setPayableEntity(payableEntity);
    disputedComponent.setAmount(amount);
    disputedComponent.setDisputedReason(reason);
    return disputedComponent;
  }

  /**
   * Returns the components of the given entities that belong to the named payment batch.
   */
  public List<PayableEntityComponent> getByEntityIdentifiers(List<String> entityIdentifiers,
      String batchIdentifier) {
    return componentRepository
        .getByEntityIdentifierAndBatchIdentifier(entityIdentifiers, batchIdentifier);
  }

  public List<PayableEntityComponent> getByAssociateId(Long id) {
    return componentRepository.findByAssociateId(id);
  }

  /**
   * Filters a batch's components to the listed component types.
   */
  public List<PayableEntityComponent> getByBatchIdentifierAndComponentType(String batchIdentifier,
      List<PayableEntityComponentType> payableEntityComponentType) {
    return componentRepository.findByBatchIdAndComponentType(batchIdentifier,
        payableEntityComponentType);
  }
}
