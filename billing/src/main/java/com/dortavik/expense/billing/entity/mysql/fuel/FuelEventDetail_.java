/*
 * Static JPA metamodel for FuelEventDetail that is used to build type-safe Criteria API queries
 * over fueling events. The provider assigns each static field at startup, and the fields stay null
 * until then.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.prime.model.JourneyType;
import com.dortavik.expense.billing.prime.model.UpcomingBillingStatus;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FuelEventDetail.class)
public abstract class FuelEventDetail_ extends BaseAuditableEntity_ {

	/**
	 * Constant names follow the entity's Java field names, not its column names. Renaming a field
	 * in FuelEventDetail therefore means renaming its constant here.
	 */
	public static volatile SingularAttribute<FuelEventDetail, String> pumpCode;
	public static volatile SingularAttribute<FuelEventDetail, String> siteCode;
	/**
	 * These quantities are typed as BigDecimal, so criteria comparisons and sums over them keep
	 * exact decimal values.
	 */
	public static volatile SingularAttribute<FuelEventDetail, BigDecimal> recommendedFuelQuantity;
	public static volatile SingularAttribute<FuelEventDetail, Long> completionTimestamp;
	public static volatile SingularAttribute<FuelEventDetail, JourneyType> journeyType;
	public static volatile SingularAttribute<FuelEventDetail, BigDecimal> recommendedSoltronQuantity;
	public static volatile SingularAttribute<FuelEventDetail, BigDecimal> fuelDetectedSensorQuantity;
	public static volatile SingularAttribute<FuelEventDetail, BigDecimal> fuelDetectedPilotQuantity;
	public static volatile SingularAttribute<FuelEventDetail, Long> fuelNodeTrackingId;
	public static volatile SingularAttribute<FuelEventDetail, Long> journeyId;
	public static volatile SingularAttribute<FuelEventDetail, UpcomingBillingStatus> fuelingStatus;

}
