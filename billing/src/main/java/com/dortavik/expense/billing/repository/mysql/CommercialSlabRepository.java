/*
 * Loads every commercial slab whose referenceId equals the given id, without an active-flag
 * filter. The list is empty when none match.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.CommercialSlab;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CommercialSlabRepository extends JpaRepository<CommercialSlab, Long> {

  List<CommercialSlab> findByReferenceId(Long id);
}
