/*
 * Static metamodel for the Quantity embeddable, giving criteria queries typed handles on its four
 * BigDecimal columns. It extends no base metamodel because Quantity extends nothing.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Quantity.class)
public abstract class Quantity_ {

  public static volatile SingularAttribute<Quantity, BigDecimal> total;
  public static volatile SingularAttribute<Quantity, BigDecimal> open;
  public static volatile SingularAttribute<Quantity, BigDecimal> received;
  public static volatile SingularAttribute<Quantity, BigDecimal> damaged;

}
