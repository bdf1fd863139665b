/*
 * JPA static metamodel for AccumulatedField. The provider fills these static attributes at
 * startup, so Criteria queries can refer to the three associations by typed attribute instead of
 * by string name.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AccumulatedField.class)
public abstract class AccumulatedField_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<AccumulatedField, EntityAccumulator> entityAccumulator;
  public static volatile SingularAttribute<AccumulatedField, EntityField> accumulatedFieldId;
  public static volatile SingularAttribute<AccumulatedField, Accumulator> parentAccumulator;
}
