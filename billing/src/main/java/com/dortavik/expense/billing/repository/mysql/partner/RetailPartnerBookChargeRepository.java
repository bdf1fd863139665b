/*
 * Loads the charges of one charge type for a batch of retail partner books, keeping only rows
 * flagged both as a fixed charge and active, so charges for many books come back in one query.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.expense.billing.entity.mysql.rp.RetailPartnerBook;
import com.dortavik.expense.billing.entity.mysql.rp.RetailPartnerBookCharge;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RetailPartnerBookChargeRepository extends JpaRepository<RetailPartnerBookCharge, Long> {

  List<RetailPartnerBookCharge> findByRetailPartnerBookInAndChargeTypeAndIsFixedChargeIsTrueAndIsActiveIsTrue(
      List<RetailPartnerBook> book, String chargeType);
}
