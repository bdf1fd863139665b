/*
 * Reads active sub-components, either by parent component ids or through a component code and
 * expense type.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.EstimateSubComponent;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EstimateSubComponentRepository extends JpaRepository<EstimateSubComponent, Long> {

  /**
   * The subquery picks active components in CREATED status with the code on active estimates of
   * the type; the outer query returns their active sub-components, so several components can
   * contribute rows.
   */
  @Query("select esc from EstimateSubComponent esc where esc.estimateComponentId in (select ec.id from EstimateComponent ec inner join Estimate es on es.id = ec.estimateId and ec.componentCode = :componentCode and ec.status = 'CREATED' and es.expenseType = :expenseType and ec.isActive = 1 and es.isActive = 1) and esc.isActive = 1")
  List<EstimateSubComponent> findByComponentCodeAndExpenseType(@Param("componentCode") String componentCode, @Param("expenseType") ExpenseType expenseType);

  List<EstimateSubComponent> findByEstimateComponentIdInAndIsActiveIsTrue(List<Long> estimateComponentId);

  /**
   * An empty list means the component has no active sub-components.
   */
  List<EstimateSubComponent> findByEstimateComponentIdAndIsActiveIsTrue(Long estimateComponentId);

}
