/*
 * Spring Data JPA repository for EstimateChangeLog, keyed by estimate number.
 */
package com.dortavik.expense.invoicing.repository.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EstimateChangeLogRepository extends JpaRepository<EstimateChangeLog, Long> {

  /**
   * Returns the entity directly, so callers get null when no active log matches.
   */
  EstimateChangeLog findByEstimateNumberAndIsActiveIsTrue(String estimateNumber);

}
