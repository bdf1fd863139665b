/*
 * Static JPA metamodel for ExpenseBook, with its seven attributes filled in by the provider at
 * startup.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExpenseBook.class)
public abstract class ExpenseBook_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<ExpenseBook, String> code;
	public static volatile SingularAttribute<ExpenseBook, Boolean> isOrphan;
	/**
	 * Holds the entity type, not an id, so a criteria query can join through it, as in
	 * root.join(ExpenseBook_.billingAddressDetail).
	 */
	public static volatile SingularAttribute<ExpenseBook, BillingAddressDetail> billingAddressDetail;
	/**
	 * Named after the field, so queries use totalCharges even though the column is total_amount.
	 */
	public static volatile SingularAttribute<ExpenseBook, BigDecimal> totalCharges;
	public static volatile SingularAttribute<ExpenseBook, Boolean> billingFlag;
	public static volatile SingularAttribute<ExpenseBook, BookStatus> status;
	public static volatile SingularAttribute<ExpenseBook, Boolean> autoInvoicingFlag;

}
