/*
 * JPA static metamodel for FuelBatchDetail, giving typed attribute handles for Criteria queries
 * instead of string field names. The persistence provider fills these static fields at startup, so
 * they are null until it has initialised.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Audit fields come from BaseAuditableEntity_, matching the entity's superclass.
 */
@StaticMetamodel(FuelBatchDetail.class)
public abstract class FuelBatchDetail_ extends BaseAuditableEntity_ {

	/**
	 * Each field's name and type must match the entity field exactly; for example, status is typed
	 * BookStatus.
	 */
	public static volatile SingularAttribute<FuelBatchDetail, String> batchName;
	public static volatile SingularAttribute<FuelBatchDetail, BigDecimal> cardBalanceAmount;
	public static volatile SingularAttribute<FuelBatchDetail, BigDecimal> totalBillAmount;
	public static volatile SingularAttribute<FuelBatchDetail, Long> billCount;
	public static volatile SingularAttribute<FuelBatchDetail, BigDecimal> totalDiscountAmount;
	public static volatile SingularAttribute<FuelBatchDetail, Long> statusChangeTimestamp;
	public static volatile SingularAttribute<FuelBatchDetail, Long> paymentDate;
	public static volatile SingularAttribute<FuelBatchDetail, String> pumpType;
	public static volatile SingularAttribute<FuelBatchDetail, BookStatus> status;

}
