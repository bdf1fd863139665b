/*
 * JPA static metamodel for RlhFeederFscCharge, with one attribute per mapped field, for building
 * type-checked Criteria queries. The JPA provider fills these static fields at startup, so they
 * are null before the persistence unit is initialised.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscApplicability;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RlhFeederFscCharge.class)
public abstract class RlhFeederFscCharge_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<RlhFeederFscCharge, BigDecimal> baseDieselRate;
	public static volatile SingularAttribute<RlhFeederFscCharge, BigDecimal> billingDieselRate;
	public static volatile SingularAttribute<RlhFeederFscCharge, FscApplicability> applicability;
	public static volatile SingularAttribute<RlhFeederFscCharge, BigDecimal> fscCharge;
	public static volatile SingularAttribute<RlhFeederFscCharge, Boolean> toleranceHit;
	public static volatile SingularAttribute<RlhFeederFscCharge, Long> billingDieselRateDate;
	/**
	 * The association attribute lets queries join from a charge to its feeder book.
	 */
	public static volatile SingularAttribute<RlhFeederFscCharge, RlhFeederBook> rlhFeederBook;

}
