/*
 * Spring Data JPA repository that inherits standard CRUD for ChangeLogDetail rows keyed by Long
 * ids.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChangeLogDetailRepository extends JpaRepository<ChangeLogDetail, Long> {

}
