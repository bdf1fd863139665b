/*
 * Static JPA metamodel for FuelBillingTerm that lets Criteria API queries refer to its attributes
 * through typed constants instead of string names. The persistence provider assigns these static
 * fields when the persistence unit starts, and they are null until then.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.compass.vendorcontractapi.enums.fuel.FuelCriteria;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FuelBillingTerm.class)
public abstract class FuelBillingTerm_ extends BaseAuditableEntity_ {

	/**
	 * Each constant's name must match an entity field and its type argument must match that
	 * field's Java type. Audit attributes are reached through BaseAuditableEntity_.
	 */
	public static volatile SingularAttribute<FuelBillingTerm, Long> expiryDate;
	public static volatile SingularAttribute<FuelBillingTerm, BillingCycle> billingCycle;
	public static volatile SingularAttribute<FuelBillingTerm, Long> creditPeriod;
	public static volatile SingularAttribute<FuelBillingTerm, String> contractCode;
	public static volatile SingularAttribute<FuelBillingTerm, String> pumpType;
	public static volatile SingularAttribute<FuelBillingTerm, Long> effectiveDate;
	public static volatile SingularAttribute<FuelBillingTerm, FuelCriteria> discountBasis;
	/**
	 * This is a ListAttribute rather than a SingularAttribute, so criteria code joins through it
	 * to reach FuelBillDetail attributes. The fields are volatile so that startup assignment is
	 * visible to every thread.
	 */
	public static volatile ListAttribute<FuelBillingTerm, FuelBillDetail> fuelBillDetailList;
	public static volatile SingularAttribute<FuelBillingTerm, String> vendorCode;
	public static volatile SingularAttribute<FuelBillingTerm, String> siteCode;
	public static volatile SingularAttribute<FuelBillingTerm, VendorContractStatus> status;

}
