package com.dortavik.expense.invoicing.repository.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.rfq.ResponseLineItemMapping;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data JPA repository for ResponseLineItemMapping, using only the inherited JpaRepository
 * methods.
 */
public interface RfqMappingRepository extends JpaRepository<ResponseLineItemMapping, Long> {

}
