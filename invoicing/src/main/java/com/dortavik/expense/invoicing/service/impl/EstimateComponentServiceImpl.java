/*
 * Gives callers access to estimate components through the repository, without adding any logic of
 * its own. Callers can list the component codes of an estimate, load the active components of an
 * estimate, save a batch of components, or find one component by its code, expense type and
 * status.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.entity.mysql.EstimateComponent;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;
import com.dortavik.expense.invoicing.repository.mysql.EstimateComponentRepository;
import com.dortavik.expense.invoicing.service.EstimateComponentService;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EstimateComponentServiceImpl implements EstimateComponentService {

  @Autowired
  private EstimateComponentRepository estimateComponentRepository;

  @Override
  public List<String> readComponentCodes(Long estimateId) {
    return estimateComponentRepository.findComponentCodesByEstimateId(estimateId);
  }

  @Override
  public List<EstimateComponent> getComponents(Long estimateId) {
    return estimateComponentRepository.findByEstimateIdAndIsActiveIsTrue(estimateId);
  }

  @Override
  public void save(List<EstimateComponent> components) {
    estimateComponentRepository.saveAll(components);
  }

  @Override
  public EstimateComponent getComponent(String componentCode, ExpenseType expenseType,
      EstimateComponentStatus status) {
    return estimateComponentRepository
        .findByComponentCodeAndExpenseTypeAndStatus(componentCode, expenseType, status);
  }
}
