/*
 * Static metamodel for PartnerBookCharge. It extends ExpenseBookCharge_ with typed rate and value
 * attributes for Criteria queries on charge subclasses.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PartnerBookCharge.class)
public abstract class PartnerBookCharge_ extends ExpenseBookCharge_ {

  public static volatile SingularAttribute<PartnerBookCharge, BigDecimal> rate;
  public static volatile SingularAttribute<PartnerBookCharge, BigDecimal> value;
}
