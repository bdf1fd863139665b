/*
 * Static JPA metamodel for FuelPaymentDetail: the persistence provider sets these static fields at
 * startup, and criteria queries use them to name attributes with checked types, while audit
 * attributes come from BaseAuditableEntity_.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.enums.BookStatus;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FuelPaymentDetail.class)
public abstract class FuelPaymentDetail_ extends BaseAuditableEntity_ {

	/**
	 * Each field name must match the entity field it mirrors.
	 */
	public static volatile SingularAttribute<FuelPaymentDetail, Long> dueDate;
	public static volatile SingularAttribute<FuelPaymentDetail, String> rejectionReason;
	public static volatile SingularAttribute<FuelPaymentDetail, Long> paymentDate;
	public static volatile SingularAttribute<FuelPaymentDetail, BookStatus> paymentStatus;
	public static volatile SingularAttribute<FuelPaymentDetail, FuelBillDetail> fuelBillDetail;

}
