/*
 * Declares checks on estimate and note state changes, driven by lists of EstimateStateApproval
 * entities that getAll returns for each EntityType. Every validate method returns void, so any
 * rejection of a change has to surface as an exception.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateStateApproval;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

public interface EstimateStateService {

    void validateStateChange(List<EstimateStateApproval> estimateStateApprovals, Estimate estimate);

    void validateNoteStateChange(List<EstimateStateApproval> estimateStateApprovals, Note note);

    void validateStateChange(ExpenseType expenseType, EstimateStatus status);

    /**
     * Adds an EntityType to the ExpenseType and target EstimateStatus that the two-argument
     * overload takes.
     */
    void validateStateChange(EntityType entityType, ExpenseType expenseType, EstimateStatus status);

    List<EstimateStateApproval> getAll(EntityType entityType);
}
