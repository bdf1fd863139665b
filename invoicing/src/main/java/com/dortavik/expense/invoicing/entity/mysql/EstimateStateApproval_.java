/*
 * Static metamodel for EstimateStateApproval, exposing its expense type, entity type, from-state,
 * required permission and id as typed Criteria attributes. It extends no base metamodel, so id is
 * declared here and no audit attributes exist.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.finance.constants.EntityType;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EstimateStateApproval.class)
public abstract class EstimateStateApproval_ {

	public static volatile SingularAttribute<EstimateStateApproval, ExpenseType> expenseType;
	public static volatile SingularAttribute<EstimateStateApproval, String> fromState;
	public static volatile SingularAttribute<EstimateStateApproval, String> requiredPermission;
	public static volatile SingularAttribute<EstimateStateApproval, EntityType> entityType;
	public static volatile SingularAttribute<EstimateStateApproval, Long> id;

}
