/*
 * Static JPA metamodel for ChargeAggregationTask: the persistence provider fills these static
 * attribute fields when it starts, and Criteria API queries use them to name the task's attributes
 * with type checks instead of string paths.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.ChargeAggregationTaskType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("unused")
@StaticMetamodel(ChargeAggregationTask.class)
public abstract class ChargeAggregationTask_ extends BaseAuditableEntity_ {

	/**
	 * Attributes from the auditable base are reached through BaseAuditableEntity_, not declared
	 * again here.
	 */
	public static volatile SingularAttribute<ChargeAggregationTask, ChargeAggregationTaskType> taskType;
	public static volatile SingularAttribute<ChargeAggregationTask, RunSheet> runSheet;
	public static volatile SingularAttribute<ChargeAggregationTask, Boolean> isDirty;
	public static volatile SingularAttribute<ChargeAggregationTask, Integer> durationId;
	public static volatile SingularAttribute<ChargeAggregationTask, PartnerBillingTerm> partnerBillingTerm;

}
