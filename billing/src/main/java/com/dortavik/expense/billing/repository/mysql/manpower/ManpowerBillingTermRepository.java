/*
 * Spring Data repository for manpower billing terms. It fetches the active term for a contract
 * code, or pages through active terms of one expense type whose effective-to-expiry window
 * contains a given time.
 */
package com.dortavik.expense.billing.repository.mysql.manpower;

import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingTerm;
import com.dortavik.vms.enums.ExpenseType;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ManpowerBillingTermRepository extends JpaRepository<ManpowerBillingTerm, Long> {

  ManpowerBillingTerm findByContractCodeAndIsActiveIsTrue(String contractCode);

  /**
   * Checks effectiveDate <= date1 and expiryDate >= date2, so passing the same time for both finds
   * terms in force at that moment. Ordering by id keeps page contents stable.
   */
  Page<ManpowerBillingTerm> findByEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqualAndExpenseTypeAndIsActiveIsTrueOrderById(
      Long date1, Long date2, ExpenseType expenseType, Pageable pageable);
}
