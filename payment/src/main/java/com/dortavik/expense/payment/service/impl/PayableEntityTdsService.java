/*
 * Replaces the TDS component of a payable entity, found by its entity identifier, with one of a
 * new amount in a single transaction. Each existing TDS component is deactivated and its amount
 * reversed on the entity. The new component is then created, added and applied, and the change is
 * rejected if the unscheduled amount goes below zero. Receivable entity types adjust through
 * clearDebitNoteAmount and all other types through adjustDebitComponentAmount.
 */
package com.dortavik.expense.payment.service.impl;

import com.dortavik.expense.payment.entity.mysql.PayableEntity;
import com.dortavik.expense.payment.entity.mysql.PayableEntityComponent;
import com.dortavik.expense.payment.enums.PayableEntityComponentType;
import com.dortavik.expense.payment.exception.ExpensePaymentException;
import com.dortavik.expense.payment.repository.mysql.PayableEntityRepository;
import com.dortavik.expense.payment.utils.Constants;
import com.dortavik.finance.enums.ResponseStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PayableEntityTdsService {

  @Autowired
  private PayableEntityRepository payableEntityRepository;

  @Autowired
  private PayableComponentService payableComponentService;

  @Transactional
  public void updateTdsAmount(String entityIdentifier, BigDecimal tdsAmount) {
    PayableEntity entity = payableEntityRepository.findByEntityIdentifier(entityIdentifier);
    if (entity == null) {
      throw new ExpensePaymentException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No payable with document number " + entityIdentifier);
    }
    // Entity types listed in Constants.RECEIVABLE_ENTITY take the debit note path in adjust.
    boolean receivable = Constants.RECEIVABLE_ENTITY.contains(entity.getEntityType());
    for (PayableEntityComponent component : new ArrayList<>(entity.getPayableEntityComponents())) {
      if (PayableEntityComponentType.TDS == component.getPayableEntityComponentType()) {
        component.setActive(Boolean.FALSE);
        // The old amount is applied negated; e.g. replacing a TDS of 100 with 150 adjusts by -100
        // here and +150 below, a net change of 50.
        adjust(entity, component.getAmount().negate(), receivable);
      }
    }
    PayableEntityComponent tds = payableComponentService.createTdsComponent(entity, tdsAmount);
    List<PayableEntityComponent> components = new ArrayList<>(entity.getPayableEntityComponents());
    components.add(0, tds); // saved first, so that saving the others does not merge in a copy of it
    entity.getPayableEntityComponents().add(tds);
    adjust(entity, tdsAmount, receivable);
    // Checked after both adjustments, so the rule applies to the net effect. The method declares
    // no throws, so this exception is unchecked and Spring rolls the transaction back before
    // anything is persisted.
    if (entity.getUnscheduledAmount().signum() < 0) {
      throw new ExpensePaymentException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "TDS amount exceeds the unscheduled amount of " + entityIdentifier);
    }
    // The deactivated old components are saved in the same call as the new one.
    payableComponentService.persist(components);
  }

  /**
   * Takes a signed delta rather than only a new TDS amount; a negative value reverses an old
   * component.
   */
  private static void adjust(PayableEntity entity, BigDecimal tdsAmount, boolean receivable) {
    if (receivable) {
      entity.clearDebitNoteAmount(tdsAmount);
    } else {
      entity.adjustDebitComponentAmount(tdsAmount);
    }
  }
}
