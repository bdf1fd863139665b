/*
 * Static metamodel for HSN, whose attributes the provider sets at startup so that criteria queries
 * can reference code and gstInPercentage by type.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(HSN.class)
public abstract class HSN_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<HSN, BigDecimal>   gstInPercentage;
  public static volatile SingularAttribute<HSN, String>   code;

}
