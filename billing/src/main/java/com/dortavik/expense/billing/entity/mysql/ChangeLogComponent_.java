/*
 * JPA static metamodel for ChangeLogComponent. The provider assigns these static attributes at
 * startup so that Criteria queries can refer to the entity's fields with their types checked.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChangeLogComponent.class)
public abstract class ChangeLogComponent_ extends BaseAuditableEntity_ {
	public static volatile SingularAttribute<ChangeLogComponent, String> chargeType;
	public static volatile SingularAttribute<ChangeLogComponent, Boolean> isFixedCharge;
	public static volatile SingularAttribute<ChangeLogComponent, BigDecimal> changeAmount;
	/**
	 * Lets a Criteria query join from a component to its parent ChangeLog.
	 */
	public static volatile SingularAttribute<ChangeLogComponent, ChangeLog> changeLog;
}
