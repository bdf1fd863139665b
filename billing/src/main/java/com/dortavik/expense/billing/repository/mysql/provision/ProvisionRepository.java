/*
 * Reads provisions for a reference, a month count since epoch and an expense type, either singly
 * or in batch, and pages through all provisions of a month.
 */
package com.dortavik.expense.billing.repository.mysql.provision;

import com.dortavik.expense.billing.entity.mysql.provision.Provision;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProvisionRepository extends JpaRepository<Provision, Long> {

  Provision findByReferenceAndMonthSinceEpochAndExpenseTypeAndIsActiveIsTrue(
      String reference, Integer monthSinceEpoch, ExpenseType expenseType);

  /**
   * Fetches many references in one query; references with no provision are simply absent from the
   * list.
   */
  List<Provision> findByReferenceInAndMonthSinceEpochAndExpenseTypeAndIsActiveIsTrue(
      List<String> references, Integer monthSinceEpoch, ExpenseType expenseType);

  /**
   * The paged queries do not filter on isActive, so inactive rows are counted and returned too.
   */
  Page<Provision> findByMonthSinceEpochAndExpenseTypeIn(Integer monthSinceEpoch,
      List<ExpenseType> expenseTypes, Pageable pageable);

  Page<Provision> findByMonthSinceEpoch(Integer monthSinceEpoch, Pageable pageable);
}
