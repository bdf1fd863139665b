/*
 * Contract for event handlers: raw payload string plus expense type; a handler may signal a
 * malformed record.
 */
package com.dortavik.expense.billing.event.consumer.handler;

import com.dortavik.expense.billing.exceptions.ConsumerRecordMalformedException;
import com.dortavik.vms.enums.ExpenseType;

public interface ConsumerHandler {

  void handle(String payload, ExpenseType expenseType) throws ConsumerRecordMalformedException;
}
