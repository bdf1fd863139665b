/*
 * JPA static metamodel for RunSheet, giving Criteria queries typed handles to its ten mapped
 * fields. Fields of the base entity come from BaseAuditableEntity_. The persistence provider
 * assigns these volatile statics when it starts, so they are null before then.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RunSheet.class)
public abstract class RunSheet_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<RunSheet, ODAType> runSheetOdaType;
	public static volatile SingularAttribute<RunSheet, ExpenseType> expenseType;
	public static volatile SingularAttribute<RunSheet, String> code;
	public static volatile SingularAttribute<RunSheet, PartnerServiceType> partnerServiceType;
	public static volatile SingularAttribute<RunSheet, BigDecimal> runSheetODAAmount;
	public static volatile SingularAttribute<RunSheet, String> ouCode;
	/**
	 * runSheetComponents is a ListAttribute because the entity declares a List, and Criteria joins
	 * go through it to reach RunSheetComponent fields.
	 */
	public static volatile ListAttribute<RunSheet, com.dortavik.expense.billing.entity.mysql.bp.RunSheetComponent> runSheetComponents;
	public static volatile SingularAttribute<RunSheet, String> vendorCode;
	public static volatile SingularAttribute<RunSheet, BigDecimal> runSheetODAAppliedAmount;
	public static volatile SingularAttribute<RunSheet, Long> runSheetTimestamp;

}
