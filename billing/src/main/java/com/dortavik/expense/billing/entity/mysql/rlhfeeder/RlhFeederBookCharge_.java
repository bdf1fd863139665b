/*
 * A static metamodel for RlhFeederBookCharge, filled in by the JPA provider, so criteria queries
 * can reach the book link without string names.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RlhFeederBookCharge.class)
public abstract class RlhFeederBookCharge_ extends ExpenseBookCharge_ {
	public static volatile SingularAttribute<RlhFeederBookCharge, RlhFeederBook> rlhFeederBook;
}
