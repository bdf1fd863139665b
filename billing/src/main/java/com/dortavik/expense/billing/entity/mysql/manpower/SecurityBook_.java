/*
 * Static metamodel for SecurityBook; the provider sets securityBookCharges at startup so Criteria
 * queries can join a book to its charges.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.expense.billing.entity.mysql.base.ManpowerBook_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SecurityBook.class)
public abstract class SecurityBook_ extends ManpowerBook_ {

  public static volatile ListAttribute<SecurityBook, SecurityBookCharge> securityBookCharges;

}
