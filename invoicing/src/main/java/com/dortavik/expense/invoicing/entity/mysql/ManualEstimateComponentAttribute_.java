/*
 * Static metamodel for ManualEstimateComponentAttribute, populated by the persistence provider and
 * used by criteria queries to reach an attribute's parent component or its string value.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManualEstimateComponentAttribute.class)
public abstract class ManualEstimateComponentAttribute_
    extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<ManualEstimateComponentAttribute, ManualEstimateComponent> manualEstimateComponent;
  public static volatile SingularAttribute<ManualEstimateComponentAttribute, String>   value;

}
