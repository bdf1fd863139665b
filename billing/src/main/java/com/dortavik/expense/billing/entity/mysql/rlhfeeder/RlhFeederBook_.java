/*
 * A static JPA metamodel for RlhFeederBook. The provider fills each static field when the
 * persistence unit starts, and the fields stay null until then. Criteria queries use these fields
 * to refer to the entity's attributes in a type-checked way. The base ExpenseBook attributes are
 * inherited from ExpenseBook_. Each field's name must match the entity's field name, not its
 * column.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook_;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederSpotStatus;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederVendorType;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RlhFeederBook.class)
public abstract class RlhFeederBook_ extends ExpenseBook_ {
	public static volatile SingularAttribute<RlhFeederBook, String> marketVendorName;
	public static volatile SingularAttribute<RlhFeederBook, String> routeCode;
	public static volatile SingularAttribute<RlhFeederBook, RlhFeederVendorType> vendorType;
	public static volatile SingularAttribute<RlhFeederBook, RlhFeederSpotStatus> spotStatus;
	/**
	 * A ListAttribute lets criteria queries join from a book to its charges.
	 */
	public static volatile ListAttribute<RlhFeederBook, RlhFeederBookCharge> bookCharges;
	public static volatile SingularAttribute<RlhFeederBook, String> vendorSiteCode;
	public static volatile SingularAttribute<RlhFeederBook, Boolean> contractTag;
	public static volatile SingularAttribute<RlhFeederBook, Long> tripId;
	public static volatile SingularAttribute<RlhFeederBook, String> vendorCode;
	public static volatile SingularAttribute<RlhFeederBook, RlhFeederTrip> trip;
	public static volatile SingularAttribute<RlhFeederBook, RlhFeederFscCharge> fscCharge;
	public static volatile SingularAttribute<RlhFeederBook, String> contractCode;
	/**
	 * This attribute is named bookType even though its column is charge_type.
	 */
	public static volatile SingularAttribute<RlhFeederBook, RlhFeederBookType> bookType;
}
