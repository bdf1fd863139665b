/*
 * Contract that returns the next sequence number for an expense type and an estimate type, where
 * the estimate type is given either as the enum or as a string.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.vms.enums.ExpenseType;

public interface SequenceService {

    long getAndUpdateNextSequence(ExpenseType expenseType, EstimateType estimateType);

    long getAndUpdateNextSequence(ExpenseType expenseType, String estimateType);
}
