/*
 * Finds the single active billing address detail that matches all four address and state codes.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BillingAddressDetailRepository extends JpaRepository<BillingAddressDetail, Long> {

  /**
   * Derived single-result query: it returns null when no active row matches, and duplicate active
   * matches raise an error.
   */
  BillingAddressDetail findByVendorAddressCodeAndVendorStateCodeAndDortavikAddressCodeAndDortavikStateCodeAndIsActiveIsTrue(
      String vendorAddressCode,
      String vendorStateCode,
      String dortavikAddressCode,
      String dortavikStateCode);
}
