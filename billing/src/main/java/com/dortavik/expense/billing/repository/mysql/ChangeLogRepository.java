/*
 * Reads active change logs for a book code and expense type, as a list or as a count, and loads
 * change logs by a batch of ids.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChangeLogRepository extends JpaRepository<ChangeLog, Long> {

  List<ChangeLog> findByBookCodeIsAndExpenseTypeIsAndIsActiveIsTrue(
      String bookCode, ExpenseType expenseType);

  /**
   * Counts the same rows the list query returns without loading them. The result is zero when none
   * match.
   */
  Long countByBookCodeIsAndExpenseTypeIsAndIsActiveIsTrue(String bookCode,
      ExpenseType expenseType);

  /**
   * This lookup has no active filter, and ids that don't exist are simply absent from the result.
   */
  List<ChangeLog> findByIdIn(List<Long> ids);
}
