/*
 * JPA static metamodel for RunSheetComponent. The provider fills these static attributes at
 * startup, and Criteria queries use them to refer to fields by type instead of by string.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RunSheetComponent.class)
public abstract class RunSheetComponent_ extends BaseAuditableEntity_ {

	/**
	 * Each attribute name must stay equal to its field in RunSheetComponent.
	 */
	public static volatile SingularAttribute<RunSheetComponent, RunSheet> runSheet;
	public static volatile SingularAttribute<RunSheetComponent, ODAType> runSheetComponentOdaType;
	public static volatile SingularAttribute<RunSheetComponent, ConsignmentDetails> consignmentDetails;

}
