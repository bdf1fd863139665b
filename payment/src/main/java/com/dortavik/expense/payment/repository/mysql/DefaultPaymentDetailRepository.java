/*
 * Spring Data JPA repository for DefaultPaymentDetail rows, looked up by expense type.
 */
package com.dortavik.expense.payment.repository.mysql;

import com.dortavik.expense.payment.entity.mysql.DefaultPaymentDetail;
import com.dortavik.vms.enums.ExpenseType;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DefaultPaymentDetailRepository extends JpaRepository<DefaultPaymentDetail, Long> {

  /**
   * Returns null when no row has the type, and Spring Data throws if more than one row matches.
   */
  DefaultPaymentDetail findByExpenseType(ExpenseType expenseType);
}
