/*
 * Spring Data JPA repository for Rfq, with one lookup by code.
 */
package com.dortavik.expense.invoicing.repository.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.rfq.Rfq;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RfqRepository extends JpaRepository<Rfq, Long> {
   /**
    * Returns null when no active Rfq has this code.
    */
   Rfq findByCodeAndIsActiveIsTrue(String code);
}
