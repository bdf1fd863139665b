/*
 * Static JPA metamodel for ExpenseBookCharge. Each attribute name matches an entity field, so
 * criteria queries can filter on chargeType or sum chargeAmount with checked types.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExpenseBookCharge.class)
public abstract class ExpenseBookCharge_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<ExpenseBookCharge, Boolean> isFixedCharge;
	public static volatile SingularAttribute<ExpenseBookCharge, String> chargeType;
	public static volatile SingularAttribute<ExpenseBookCharge, BigDecimal> chargeAmount;
	public static volatile SingularAttribute<ExpenseBookCharge, String> remarks;

}
