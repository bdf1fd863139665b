/*
 * Finds the active GRN row with a given code, returning null when there is none.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.GRN;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GrnRepository extends JpaRepository<GRN, Long> {

  GRN findByCodeAndIsActiveIsTrue(String code);

}
