/*
 * Spring Data repository for minimum-guarantee permission rows, keyed by expense type, vendor
 * code, OU code, Duration and durationId.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.expense.billing.entity.mysql.bp.MinimumGuaranteeDurationAllowed;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MinimumGuaranteeDurationAllowedRepository extends JpaRepository<MinimumGuaranteeDurationAllowed, Long> {

  /**
   * Passing false for allowed lists the disallowed rows instead.
   */
  List<MinimumGuaranteeDurationAllowed> findByExpenseTypeAndVendorCodeAndOuCodeAndIsAllowed(
      ExpenseType expenseType, String vendorCode, String ouCode, boolean allowed);

  /**
   * Returns null when no row matches, whatever its allowed flag; more than one match makes the
   * call throw.
   */
  MinimumGuaranteeDurationAllowed findByExpenseTypeAndVendorCodeAndOuCodeAndDurationAndDurationId(
      ExpenseType expenseType,String vendorCode,String ouCode, Duration duration, int durationId);
}
