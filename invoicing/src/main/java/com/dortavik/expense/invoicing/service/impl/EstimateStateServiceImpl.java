/*
 * Checks whether an estimate or note may leave its current status and whether the current user
 * holds the permission for that move. Each rule is an EstimateStateApproval with an expense type,
 * a from-state and a required permission. Callers either pass a list of approvals, such as one
 * from getAll, which is filtered in memory, or let the service look up one rule by entity type,
 * expense type and status. In both cases a missing rule raises "Invalid State Transition" and a
 * permission missing from the user's access roles raises NOT_AUTHORIZED; success returns nothing.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateStateApproval;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.EstimateStateApprovalRepository;
import com.dortavik.expense.invoicing.service.EstimateStateService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EstimateStateServiceImpl implements EstimateStateService {

  private static final Logger log = LoggerFactory.getLogger(EstimateStateServiceImpl.class);

  @Autowired
  private EstimateStateApprovalRepository estimateStateApprovalRepository;

  @Override
  public void validateStateChange(List<EstimateStateApproval> approvals, Estimate estimate) {
    // The estimate's current status name is the from-state to match.
    doValidate(approvals, estimate.getExpenseType(), estimate.getStatus().name());
  }

  @Override
  public void validateNoteStateChange(List<EstimateStateApproval> approvals, Note note) {
    // Notes use the same list-based check, keyed on the note's own expense type and status.
    doValidate(approvals, note.getExpenseType(), note.getStatus().name());
  }

  @Override
  public void validateStateChange(ExpenseType expenseType, EstimateStatus status) {
    // The entity type defaults to APINVOICE.
    validateStateChange(EntityType.APINVOICE, expenseType, status);
  }

  @Override
  public void validateStateChange(EntityType entityType, ExpenseType expenseType,
      EstimateStatus status) {
    doValidate(entityType, expenseType, status.name());
  }

  @Override
  public List<EstimateStateApproval> getAll(EntityType entityType) {
    return estimateStateApprovalRepository.findByEntityType(entityType);
  }

  private void doValidate(List<EstimateStateApproval> stateApprovals, ExpenseType expenseType,
      String status) {
    // Takes the first approval whose fromState equals the status name and whose expense type
    // matches. Entity type is not compared, so the list must already belong to the right entity
    // type, and duplicate rules resolve by list order.
    Optional<EstimateStateApproval> relevantStateApproval = stateApprovals.stream()
        .filter(app -> status.equals(app.getFromState())
            && expenseType.equals(app.getExpenseType()))
        .findFirst();

    if (!relevantStateApproval.isPresent()) {
      log.error("State Transition not available for state {}", status);
      throw new ExpenseInvoicingException("Invalid State Transition");
    } else if (!UserContext.current().getAccessRoleSet()
        .contains(relevantStateApproval.get().getRequiredPermission())) {
      throw new ExpenseInvoicingException(ResponseStatus.NOT_AUTHORIZED.getErrorCode(),
          ResponseStatus.NOT_AUTHORIZED.getErrorMessage());
    }
  }

  /**
   * Same outcomes as the list-based check, but the rule comes from a single repository query.
   */
  private void doValidate(EntityType entityType, ExpenseType expenseType, String status) {
    EstimateStateApproval approval = getStateApproval(entityType, expenseType, status);
    if (approval == null) {
      log.error("State Transition not available for entity {} state {}", entityType, status);
      throw new ExpenseInvoicingException("Invalid State Transition");
    } else if (!UserContext.current().getAccessRoleSet()
        .contains(approval.getRequiredPermission())) {
      throw new ExpenseInvoicingException(ResponseStatus.NOT_AUTHORIZED.getErrorCode(),
          ResponseStatus.NOT_AUTHORIZED.getErrorMessage());
    }
  }

  private EstimateStateApproval getStateApproval(EntityType entityType, ExpenseType expenseType,
      String status) {
    // A null result means no transition from this status is defined.
    return estimateStateApprovalRepository
        .findByEntityTypeAndExpenseTypeAndFromState(entityType, expenseType, status);
  }
}
