/*
 * Looks up rent billing terms by contract code, by OU and expense type with a set of statuses, by
 * status alone, or as the next term for a reference code.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RentBillingTermRepository extends JpaRepository<RentBillingTerm, Long> {

  RentBillingTerm findByContractCodeAndIsActiveIsTrue(String contractCode);

  /**
   * Returns only active terms whose contract codes are in the collection; codes with no active
   * term contribute nothing.
   */
  List<RentBillingTerm> findByContractCodeInAndIsActiveIsTrue(
      Collection<String> contractCodes);

  /**
   * Filters on status only, so inactive rows are returned too.
   */
  List<RentBillingTerm> findByOuCodeAndExpenseTypeAndStatusIn(String ouCode,
      ExpenseType expenseType, List<VendorContractStatus> status);

  List<RentBillingTerm> findByStatusAndIsActiveIsTrue(VendorContractStatus status);

  /**
   * Returns the earliest term with the given expense type and reference code whose effectiveDate
   * is strictly after the argument, or null. Terms effective at 10 and 20 with input 10 yield the
   * term at 20.
   */
  RentBillingTerm findTopByExpenseTypeAndEffectiveDateAfterAndReferenceCodeOrderByEffectiveDateAsc(
      ExpenseType expenseType, Long effectiveDate, String referenceCode);
}
