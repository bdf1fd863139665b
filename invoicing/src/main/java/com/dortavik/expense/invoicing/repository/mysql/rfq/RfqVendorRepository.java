/*
 * Spring Data JPA repository for RfqVendorResponse, looked up by uuid.
 */
package com.dortavik.expense.invoicing.repository.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.rfq.RfqVendorResponse;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RfqVendorRepository extends JpaRepository<RfqVendorResponse, Long> {
   /**
    * Returns null when no active vendor response has this uuid.
    */
   RfqVendorResponse findByUuidAndIsActiveIsTrue(String uuid);
}
