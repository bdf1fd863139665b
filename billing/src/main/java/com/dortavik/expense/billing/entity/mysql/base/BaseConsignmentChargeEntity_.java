/*
 * Static JPA metamodel for BaseConsignmentChargeEntity, with one attribute for each of its 28
 * mapped fields. Every attribute is typed BigDecimal, so criteria expressions built from any of
 * them can be summed or compared without casts. The provider assigns these static fields when the
 * persistence unit starts, and until then they are null. Inheriting BaseAuditableEntity_ makes
 * createdBy and lastUpdatedBy reachable through this class as well.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The provider finds each attribute by its name, so each one must match an entity field name and
 * type exactly. The order they are declared in does not matter.
 */
@StaticMetamodel(BaseConsignmentChargeEntity.class)
public abstract class BaseConsignmentChargeEntity_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> governmentCompoundDelivery;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> canteenDelivery;
	/**
	 * For example, cb.sum(root.get(BaseConsignmentChargeEntity_.totalFreight)) yields an
	 * Expression<BigDecimal> over the total_freight column.
	 */
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> totalFreight;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> appointmentDelivery;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> hazardousHandling;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> actualWeight;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> bpTotalFreight;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> liquidHandling;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> greenTax;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> discounts;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> otherAdjustments;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> deliveryReattempt;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> codDod;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> hardCopyPod;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> metroCongestion;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> processingCharges;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> handlingCharges;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> liability;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> railwayDelivery;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> bpBasicFreight;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> oda;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> fod;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> basicFreight;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> fuelSurcharge;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> mallDelivery;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> higherFloorDelivery;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> sezDelivery;
	public static volatile SingularAttribute<BaseConsignmentChargeEntity, BigDecimal> chargedWeight;

}
