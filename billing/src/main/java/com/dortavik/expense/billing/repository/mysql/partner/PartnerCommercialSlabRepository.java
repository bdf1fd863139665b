/*
 * Fetches the commercial slabs linked to one partner billing commercial, matching on the entity
 * relation itself; no active flag is applied.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.expense.billing.entity.mysql.PartnerBillingCommercial;
import com.dortavik.expense.billing.entity.mysql.PartnerCommercialSlab;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PartnerCommercialSlabRepository extends JpaRepository<PartnerCommercialSlab, Long> {

  List<PartnerCommercialSlab> findByPartnerBillingCommercial(PartnerBillingCommercial commercial);
}
