/*
 * Static metamodel for Accumulator, whose attributes the JPA provider sets at startup. Criteria
 * queries can use parentAccumulator and accumulators to walk the tree up or down, and
 * accumulatorType to filter by type. These fields are null until the persistence unit has been
 * initialised.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.AccumulatorType;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Accumulator.class)
public abstract class Accumulator_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<Accumulator, AccumulatorType> accumulatorType;
  public static volatile SingularAttribute<Accumulator, Accumulator> parentAccumulator;
  public static volatile SetAttribute<Accumulator, AccumulatorMappedField> mappedEntityFields;
  public static volatile SetAttribute<Accumulator, Accumulator> accumulators;
  public static volatile SingularAttribute<Accumulator, AccumulatedField> accumulatedField;
}
