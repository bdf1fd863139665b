/*
 * Spring Data JPA repository for EntityAccumulator rows; both declared queries add an
 * isActive-is-true condition, so they never return inactive accumulators.
 */
package com.dortavik.expense.invoicing.repository.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.meta.EntityAccumulator;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EntityAccumulatorRepository extends JpaRepository<EntityAccumulator, Long> {

  /**
   * Yields an empty Optional when no active accumulator has this code.
   */
  Optional<EntityAccumulator> findByAccumulatorCodeAndIsActiveIsTrue(String accumulatorCode);

  List<EntityAccumulator> findByIsActiveIsTrue();
}
