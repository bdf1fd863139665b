/*
 * Static metamodel for AccumulatorMappedField, populated by the JPA provider at startup. The set
 * attribute for filterConstraints and the two singular links let Criteria queries join and filter
 * on them with compile-time-checked types.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AccumulatorMappedField.class)
public abstract class AccumulatorMappedField_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<AccumulatorMappedField, Accumulator> accumulator;
  public static volatile SingularAttribute<AccumulatorMappedField, EntityField> mappedEntityField;
  public static volatile SetAttribute<AccumulatorMappedField, FilterConstraint> filterConstraints;
}
