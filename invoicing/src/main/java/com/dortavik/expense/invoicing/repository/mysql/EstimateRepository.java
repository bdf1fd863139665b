/*
 * Looks up estimates by number, id, actual number, vendor and expense type; every finder here
 * returns active estimates only.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EstimateRepository extends JpaRepository<Estimate, Long> {

  /**
   * Null when no active estimate has the number; an exception when several do.
   */
  Estimate findByEstimateNumberAndIsActiveIsTrue(String estimateNumber);

  List<Estimate> findByExpenseTypeAndStatusAndIsActiveIsTrue(ExpenseType expenseType, EstimateStatus estimateStatus);

  List<Estimate> findByEstimateNumberInAndIsActiveIsTrue(Collection<String> estimateNumbers);

  List<Estimate> findByEstimateNumberInAndStatusInAndIsActiveIsTrue(Collection<String> estimateNumbers,
      List<EstimateStatus> status);

  /**
   * Narrows the number lookup to one vendor address and a set of statuses.
   */
  List<Estimate> findByEstimateNumberInAndStatusInAndVendorAddressCodeAndIsActiveIsTrue(Collection<String> estimateNumbers,
      List<EstimateStatus> status,
      String vendorAddressCode);

  List<Estimate> findByIdInAndIsActiveIsTrue(List<Long> ids);

  Estimate findByIdAndIsActiveIsTrue(Long id);

  /**
   * Returns ids only, so callers avoid loading full estimates.
   */
  @Query("select ES.id from Estimate ES where ES.expenseType = :expenseType and ES.status = :status and ES.isActive = 1 ")
  List<Long> findIdByExpenseTypeAndStatus(@Param("expenseType") ExpenseType expenseType,
      @Param("status") EstimateStatus status);

  List<Estimate> findByActualNumberInAndIsActiveIsTrue(Collection<String> actualNumbers);

  /**
   * Several active estimates can share an actual number, so this returns a list even with vendor
   * address and expense type fixed.
   */
  List<Estimate> findByActualNumberAndVendorAddressCodeAndExpenseTypeAndIsActiveIsTrue(String actualNumber,
      String vendorAddressCode, ExpenseType expenseType);

  /**
   * Keyed on vendor code rather than vendor address code, with no expense type filter.
   */
  List<Estimate> findByActualNumberAndVendorCodeAndIsActiveIsTrue(String actualNumber, String vendorCode);
}
