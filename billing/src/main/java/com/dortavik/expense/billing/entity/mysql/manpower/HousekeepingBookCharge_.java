/*
 * Static JPA metamodel for HousekeepingBookCharge that exposes its book link, so criteria queries
 * can join or filter charges by book.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(HousekeepingBookCharge.class)
public abstract class HousekeepingBookCharge_ extends ExpenseBookCharge_ {

	public static volatile SingularAttribute<HousekeepingBookCharge, HousekeepingBook> housekeepingBook;
	
}
