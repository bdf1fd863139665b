/*
 * Static JPA metamodel for RentBook, whose handles the provider populates at startup for Criteria
 * queries.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RentBook.class)
public abstract class RentBook_ extends ExpenseBook_ {

	public static volatile SingularAttribute<RentBook, RentBillingVendorMapping> rentBillingVendorMapping;
	public static volatile ListAttribute<RentBook, RentBookCharge> rentBookCharges;
	/**
	 * Refers to the dateId field, not the days_since_epoch column.
	 */
	public static volatile SingularAttribute<RentBook, Integer> dateId;

}
