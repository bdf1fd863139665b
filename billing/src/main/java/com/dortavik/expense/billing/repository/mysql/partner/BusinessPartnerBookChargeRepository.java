/*
 * Spring Data repository that fetches the active fixed charges of one charge type for a batch of
 * business partner books in one query, matching the books through an IN clause.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.expense.billing.entity.mysql.bp.BusinessPartnerBook;
import com.dortavik.expense.billing.entity.mysql.bp.BusinessPartnerBookCharge;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BusinessPartnerBookChargeRepository extends JpaRepository<BusinessPartnerBookCharge, Long> {

  List<BusinessPartnerBookCharge> findByBusinessPartnerBookInAndChargeTypeAndIsFixedChargeIsTrueAndIsActiveIsTrue(List<BusinessPartnerBook> businessPartnerBooks,String chargeType);
}
