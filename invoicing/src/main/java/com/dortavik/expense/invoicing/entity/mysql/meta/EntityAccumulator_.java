/*
 * Static metamodel for EntityAccumulator, filled in by the JPA provider. Here duration is typed
 * String because queries see the raw colon-joined column rather than the List<Duration> the getter
 * returns, so predicates compare against the stored text.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EntityAccumulator.class)
public abstract class EntityAccumulator_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<EntityAccumulator, String> cron;
  public static volatile SetAttribute<EntityAccumulator, JoinConstraint> joinConstraints;
  public static volatile SingularAttribute<EntityAccumulator, String> duration;
  public static volatile SetAttribute<EntityAccumulator, AccumulatedField> accumulatedFields;
  public static volatile SingularAttribute<EntityAccumulator, Long> fixedDelay;
  public static volatile SingularAttribute<EntityAccumulator, String> accumulatorCode;

}
