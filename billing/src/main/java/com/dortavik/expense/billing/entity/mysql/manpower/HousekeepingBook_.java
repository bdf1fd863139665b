/*
 * Static JPA metamodel for HousekeepingBook, whose list attribute lets criteria queries join a
 * book to its charges.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.expense.billing.entity.mysql.base.ManpowerBook_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(HousekeepingBook.class)
public abstract class HousekeepingBook_ extends ManpowerBook_ {

	public static volatile ListAttribute<HousekeepingBook, HousekeepingBookCharge> housekeepingBookCharges;

}
