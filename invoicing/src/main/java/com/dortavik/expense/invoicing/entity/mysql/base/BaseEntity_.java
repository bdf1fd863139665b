/*
 * Criteria query handles for the id, version, active flag and timestamps of the base entity, which
 * the JPA provider assigns at startup.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseEntity.class)
public abstract class BaseEntity_ {

	public static volatile SingularAttribute<BaseEntity, Boolean> isActive;
	public static volatile SingularAttribute<BaseEntity, Long> updatedTimestamp;
	public static volatile SingularAttribute<BaseEntity, Integer> recordVersionNumber;
	public static volatile SingularAttribute<BaseEntity, Long> createdTimestamp;
	/**
	 * Path.get accepts attributes declared on a supertype, so BaseEntity_.id also works on a Root
	 * of any entity extending the base class.
	 */
	public static volatile SingularAttribute<BaseEntity, Long> id;

}
