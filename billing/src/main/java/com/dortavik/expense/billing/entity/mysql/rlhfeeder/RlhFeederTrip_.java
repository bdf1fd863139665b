/*
 * Static JPA metamodel for RlhFeederTrip: the persistence provider fills each static attribute
 * when it initialises, and Criteria queries and specifications use them to name trip fields with
 * checked types instead of string names. Until that happens the fields are null. Inherited audit
 * attributes come from BaseAuditableEntity_. cnotes and touchPointOuCodes are list-valued
 * attributes of String, so Criteria code joins them rather than comparing them directly.
 * rlhFeederBook is a single-valued reference to the book entity that queries can join through.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederTripActivityType;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RlhFeederTrip.class)
public abstract class RlhFeederTrip_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<RlhFeederTrip, BigDecimal> spotCharge;
	public static volatile SingularAttribute<RlhFeederTrip, Long> tripEndTimestamp;
	public static volatile ListAttribute<RlhFeederTrip, String> cnotes;
	public static volatile SingularAttribute<RlhFeederTrip, RlhFeederBook> rlhFeederBook;
	public static volatile SingularAttribute<RlhFeederTrip, String> rlhVehicleType;
	public static volatile SingularAttribute<RlhFeederTrip, BigDecimal> actualWeight;
	public static volatile SingularAttribute<RlhFeederTrip, RlhFeederBaseChargeCriteria> chargeCriteria;
	public static volatile SingularAttribute<RlhFeederTrip, BigDecimal> tripKmRecorded;
	public static volatile SingularAttribute<RlhFeederTrip, String> originOuCode;
	public static volatile SingularAttribute<RlhFeederTrip, String> vehicleNumber;
	public static volatile SingularAttribute<RlhFeederTrip, String> destinationOuCode;
	public static volatile SingularAttribute<RlhFeederTrip, Long> tripStartTimestamp;
	public static volatile SingularAttribute<RlhFeederTrip, BigDecimal> tripKmExpected;
	public static volatile SingularAttribute<RlhFeederTrip, RlhFeederTripActivityType> activityType;
	public static volatile ListAttribute<RlhFeederTrip, String> touchPointOuCodes;

}
