/*
 * JPA static metamodel for EstimateChangeComponent. The persistence provider fills each static
 * attribute at startup, and Criteria queries use them to name fields with checked types instead of
 * strings; the audit attributes are inherited from BaseAuditableEntity_.
 */
package com.dortavik.expense.invoicing.entity.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.ChangeLogStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EstimateChangeComponent.class)
public abstract class EstimateChangeComponent_ extends BaseAuditableEntity_ {

  /**
   * For the provider to populate an attribute, its name and type must match the entity field of
   * the same name.
   */
  public static volatile SingularAttribute<EstimateChangeComponent, Long> estimateChangeLogId;
  public static volatile SingularAttribute<EstimateChangeComponent, String> noteNumber;
  public static volatile SingularAttribute<EstimateChangeComponent, String> componentCode;
  public static volatile SingularAttribute<EstimateChangeComponent, String> provisionCode;
  public static volatile SingularAttribute<EstimateChangeComponent, ExpenseType> expenseType;
  public static volatile SingularAttribute<EstimateChangeComponent, ChangeLogStatus> status;
  public static volatile SingularAttribute<EstimateChangeComponent, Long> componentChangeLogId;
  public static volatile SingularAttribute<EstimateChangeComponent, BigDecimal> amount;
}
