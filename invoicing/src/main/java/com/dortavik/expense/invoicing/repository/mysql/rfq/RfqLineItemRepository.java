package com.dortavik.expense.invoicing.repository.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.rfq.RfqLineItem;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data JPA repository for RfqLineItem, using only the inherited JpaRepository methods.
 */
public interface RfqLineItemRepository extends JpaRepository<RfqLineItem, Long> {


}
