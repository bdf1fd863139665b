/*
 * Offers only inherited JPA CRUD for non-advance payment term rows keyed by Long id.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.NonAdvancePaymentTerms;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NonAdvancePaymentTermRepository extends JpaRepository<NonAdvancePaymentTerms, Long> {

}
