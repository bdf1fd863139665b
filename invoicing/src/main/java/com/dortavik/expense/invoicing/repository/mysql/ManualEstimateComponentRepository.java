/*
 * Lists the active manual estimate components for one estimate number; an empty list means none.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateComponent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ManualEstimateComponentRepository extends JpaRepository<ManualEstimateComponent, Long> {

  List<ManualEstimateComponent> findByEstimateNumberAndIsActiveIsTrue(String estimateNumber);
}
