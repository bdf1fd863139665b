/*
 * Static JPA metamodel for the two audit columns, which the persistence provider fills in for
 * type-safe criteria queries.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseAuditableEntity.class)
public abstract class BaseAuditableEntity_ extends BaseEntity_ {

	public static volatile SingularAttribute<BaseAuditableEntity, String> lastUpdatedBy;
	public static volatile SingularAttribute<BaseAuditableEntity, String> createdBy;

}
