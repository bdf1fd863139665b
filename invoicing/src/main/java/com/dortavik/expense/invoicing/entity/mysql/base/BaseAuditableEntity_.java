/*
 * Type-safe Criteria query handles for the two audit user fields, which the JPA provider assigns
 * when the persistence unit starts.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseAuditableEntity.class)
public abstract class BaseAuditableEntity_ extends BaseEntity_ {

	public static volatile SingularAttribute<BaseAuditableEntity, String> createdBy;
	public static volatile SingularAttribute<BaseAuditableEntity, String> lastUpdatedBy;

}
