/*
 * Static JPA metamodel for ManpowerBillingOuChargeMapping. The provider fills these fields at
 * startup so criteria queries can refer to the OU, site, line of business and charge type columns,
 * and join to the books or billing term, with checked types.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.compass.vendorcontractapi.enums.ChargeBasis;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManpowerBillingOuChargeMapping.class)
public abstract class ManpowerBillingOuChargeMapping_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<ManpowerBillingOuChargeMapping, LineOfBusiness> lineOfBusiness;
	public static volatile SingularAttribute<ManpowerBillingOuChargeMapping, String> siteCode;
	/**
	 * Collection-valued relations are typed as ListAttribute for use in joins, while single values
	 * and the term link are SingularAttribute.
	 */
	public static volatile ListAttribute<ManpowerBillingOuChargeMapping, SecurityBook> securityBooks;
	public static volatile SingularAttribute<ManpowerBillingOuChargeMapping, ManpowerChargeType> chargeType;
	public static volatile SingularAttribute<ManpowerBillingOuChargeMapping, String> ouCode;
	public static volatile SingularAttribute<ManpowerBillingOuChargeMapping, BigDecimal> chargeAmount;
	public static volatile SingularAttribute<ManpowerBillingOuChargeMapping, ChargeBasis> chargeBasis;
	public static volatile SingularAttribute<ManpowerBillingOuChargeMapping, Long> serviceEndDate;
	public static volatile ListAttribute<ManpowerBillingOuChargeMapping, HousekeepingBook> housekeepingBooks;
	/**
	 * As with every attribute here, its name must match the entity field it mirrors.
	 */
	public static volatile SingularAttribute<ManpowerBillingOuChargeMapping, ManpowerBillingTerm> manpowerBillingTerm;

}
