/*
 * Reads estimate state approval rows, either the single row for an entity type, expense type and
 * from-state, or all rows for an entity type.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.EstimateStateApproval;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EstimateStateApprovalRepository extends JpaRepository<EstimateStateApproval, Long> {

  /**
   * Null when no row matches; more than one row raises an exception.
   */
  EstimateStateApproval findByEntityTypeAndExpenseTypeAndFromState(
      EntityType entityType, ExpenseType expenseType,
      String fromState);

  List<EstimateStateApproval> findByEntityType(EntityType entityType);
}
