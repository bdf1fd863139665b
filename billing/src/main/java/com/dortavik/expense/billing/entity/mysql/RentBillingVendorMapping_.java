/*
 * Static JPA metamodel for RentBillingVendorMapping: the provider fills these handles at startup
 * so Criteria queries can name its fields type-safely, with audit attributes inherited from
 * BaseAuditableEntity_.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RentBillingVendorMapping.class)
public abstract class RentBillingVendorMapping_ extends BaseAuditableEntity_ {

	/**
	 * Names must match the entity's fields, or the provider leaves them null.
	 */
	public static volatile ListAttribute<RentBillingVendorMapping, RentBook> rentBooks;
	public static volatile SingularAttribute<RentBillingVendorMapping, RentBillingTerm> rentBillingTerm;
	public static volatile ListAttribute<RentBillingVendorMapping, RentBillingAdditionalCharge> rentBillingAdditionalCharges;
	public static volatile SingularAttribute<RentBillingVendorMapping, BigDecimal> monthlyRent;
	public static volatile SingularAttribute<RentBillingVendorMapping, String> vendorCode;

}
