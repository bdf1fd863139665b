/*
 * Static JPA metamodel for RentBookCharge, adding rentBook to the attributes of
 * ExpenseBookCharge_; the provider sets it at startup for Criteria joins.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RentBookCharge.class)
public abstract class RentBookCharge_ extends ExpenseBookCharge_ {

	public static volatile SingularAttribute<RentBookCharge, RentBook> rentBook;

}
