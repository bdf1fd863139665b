/*
 * Spring Data JPA repository for SpocDetail, using only the inherited JpaRepository methods.
 */
package com.dortavik.expense.invoicing.repository.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.rfq.SpocDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SpocDetailRepository extends JpaRepository<SpocDetail, Long> {


}
