/*
 * Static JPA metamodel for Sequence, with no superclass because Sequence extends nothing; the
 * provider sets these handles at startup for Criteria queries.
 */
package com.dortavik.expense.billing.entity.mysql;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Sequence.class)
public abstract class Sequence_ {
  public static volatile SingularAttribute<Sequence, String> entityType;
  public static volatile SingularAttribute<Sequence, String> entityKey;
  public static volatile SingularAttribute<Sequence, Integer> count;
  public static volatile SingularAttribute<Sequence, Long> id;


}
