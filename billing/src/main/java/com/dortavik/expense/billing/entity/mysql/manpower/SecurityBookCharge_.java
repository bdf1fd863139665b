/*
 * Static metamodel for SecurityBookCharge; the provider sets securityBook at startup so Criteria
 * queries can join a charge to its book.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SecurityBookCharge.class)
public abstract class SecurityBookCharge_ extends ExpenseBookCharge_ {

  public static volatile SingularAttribute<SecurityBookCharge, SecurityBook> securityBook;

}
