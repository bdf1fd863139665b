/*
 * Spring Data JPA repository offering stock CRUD access to BankAccountDetail rows keyed by Long
 * ids.
 */
package com.dortavik.expense.payment.repository.mysql;

import com.dortavik.expense.payment.entity.mysql.BankAccountDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BankAccountDetailRepository extends JpaRepository<BankAccountDetail, Long> {

}
