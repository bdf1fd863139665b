/*
 * Reads estimate components, always limited to active components; the joined queries also require
 * an active parent estimate of the given expense type.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.EstimateComponent;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EstimateComponentRepository extends JpaRepository<EstimateComponent, Long> {

  /**
   * Projects only the component codes of the estimate's active components rather than loading
   * whole entities.
   */
  @Query("SELECT componentCode from EstimateComponent ec where ec.estimateId = :estimateId AND ec.isActive = 1")
  List<String> findComponentCodesByEstimateId(@Param("estimateId") Long estimateId);

  List<EstimateComponent> findByEstimateIdAndIsActiveIsTrue(Long estimateId);

  /**
   * Joins to the parent estimate to filter on its expense type; the return is a single component,
   * so more than one match for the code, status and type raises an exception instead of picking
   * one.
   */
  @Query("SELECT ec from EstimateComponent ec inner join Estimate es on ec.estimateId = es.id where ec.componentCode = :componentCode and ec.status = :status and es.expenseType = :expenseType and es.isActive = 1 and ec.isActive = 1")
  EstimateComponent findByComponentCodeAndExpenseTypeAndStatus(@Param("componentCode") String componentCode,
                                                               @Param("expenseType") ExpenseType expenseType,
                                                               @Param("status") EstimateComponentStatus status);

  List<EstimateComponent> findByEstimateIdInAndIsActiveIsTrue(List<Long> estimateId);

  /**
   * Same join without the status filter, so every active component with that code on an active
   * estimate of the type counts toward the one allowed match.
   */
  @Query("SELECT ec from EstimateComponent ec inner join Estimate es on ec.estimateId = es.id where ec.componentCode = :componentCode and es.expenseType = :expenseType and es.isActive = 1 and ec.isActive = 1")
  EstimateComponent findByComponentCodeAndExpenseType(
      @Param("componentCode") String componentCode,
      @Param("expenseType") ExpenseType expenseType);

}
