/*
 * Hands out counters per entity type and key by incrementing a stored SequenceIdentifier inside a
 * transaction and returning the new value.
 */
package com.dortavik.expense.payment.service.impl;

import com.dortavik.expense.payment.entity.mysql.SequenceIdentifier;
import com.dortavik.expense.payment.enums.ExpensePaymentEntityType;
import com.dortavik.expense.payment.repository.mysql.SequenceIdentifierRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SequenceIdentifierService {

  @Autowired
  private SequenceIdentifierRepository sequenceIdentifierRepository;

  @Transactional
  public int getAndUpdateNextSequence(ExpensePaymentEntityType entityType, String entityKey) {
    SequenceIdentifier sequenceIdentifier =
        sequenceIdentifierRepository.findByEntityTypeAndEntityKey(entityType, entityKey);
    if (sequenceIdentifier == null) {
      // The first call for a pair starts at 0 and returns 1; the next call returns 2.
      sequenceIdentifier = SequenceIdentifier.builder().entityType(entityType).entityKey(entityKey)
          .sequence(0).build();
    }
    sequenceIdentifier.setSequence(sequenceIdentifier.getSequence() + 1);
    // The returned number is read from the entity the repository saved.
    return sequenceIdentifierRepository.save(sequenceIdentifier).getSequence();
  }
}
