/*
 * Static JPA metamodel for RlhMarketVendor, letting Criteria queries refer to its name and code
 * attributes with checked types; the persistence provider fills these fields.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RlhMarketVendor.class)
public abstract class RlhMarketVendor_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<RlhMarketVendor, String> marketVendorName;
	public static volatile SingularAttribute<RlhMarketVendor, String> vendorCode;

}
