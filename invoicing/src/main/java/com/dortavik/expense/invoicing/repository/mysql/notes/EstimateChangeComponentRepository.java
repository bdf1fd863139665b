/*
 * Spring Data JPA repository for EstimateChangeComponent; every declared query keeps only active
 * rows and filters on a ChangeLogStatus.
 */
package com.dortavik.expense.invoicing.repository.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeComponent;
import com.dortavik.expense.invoicing.enums.ChangeLogStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EstimateChangeComponentRepository
    extends JpaRepository<EstimateChangeComponent, Long> {

  /**
   * All three conditions must match: the component code, the vms ExpenseType and the change-log
   * status.
   */
  List<EstimateChangeComponent> findByComponentCodeAndExpenseTypeAndStatusAndIsActiveIsTrue(
      String componentCode, ExpenseType expenseType, ChangeLogStatus status);

  /**
   * Batch form of the query above: the same expense type and status apply to every code in
   * componentCodes.
   */
  List<EstimateChangeComponent> findByComponentCodeInAndExpenseTypeAndStatusAndIsActiveIsTrue(
      List<String> componentCodes, ExpenseType expenseType, ChangeLogStatus status);

  /**
   * The note argument is compared against the noteNumber property.
   */
  List<EstimateChangeComponent> findByNoteNumberAndStatusAndIsActiveIsTrue(
      String note, ChangeLogStatus status);
}
