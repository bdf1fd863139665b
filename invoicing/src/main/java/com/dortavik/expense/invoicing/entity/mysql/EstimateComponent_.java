/*
 * JPA static metamodel for EstimateComponent, which the persistence provider fills in so Criteria
 * queries can name fields with typed attributes. A field renamed in the entity must also be
 * renamed here.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EstimateComponent.class)
public abstract class EstimateComponent_ extends BaseAuditableEntity_ {

	/**
	 * Each attribute stays null until the persistence unit starts, and volatile makes that
	 * assignment visible to every thread.
	 */
	public static volatile SingularAttribute<EstimateComponent, String> componentCode;
	public static volatile SingularAttribute<EstimateComponent, BigDecimal> outstandingAmount;
	public static volatile SingularAttribute<EstimateComponent, Long> estimateId;
	public static volatile SingularAttribute<EstimateComponent, BigDecimal> baseAmount;
	public static volatile SingularAttribute<EstimateComponent, String> remarks;
	public static volatile SingularAttribute<EstimateComponent, EstimateComponentStatus> status;

}
