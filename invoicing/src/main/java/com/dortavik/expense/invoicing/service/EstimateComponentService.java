/*
 * Declares reads and writes of EstimateComponent entities. It reads either codes or full entities
 * for one estimate id, saves a batch, and looks up a single component by id, narrowed by
 * ExpenseType and EstimateComponentStatus.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.entity.mysql.EstimateComponent;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

public interface EstimateComponentService {
    List<String> readComponentCodes(Long estimateId);

    List<EstimateComponent> getComponents(Long estimateId);

    void save(List<EstimateComponent> components);

    EstimateComponent getComponent(String componentId, ExpenseType expenseType, EstimateComponentStatus status);
}
