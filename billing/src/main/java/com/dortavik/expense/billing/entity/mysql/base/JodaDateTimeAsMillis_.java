/*
 * JPA static metamodel for JodaDateTimeAsMillis that exposes its mutable flag as a typed attribute
 * for Criteria queries.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JodaDateTimeAsMillis.class)
public abstract class JodaDateTimeAsMillis_ {
	public static volatile SingularAttribute<JodaDateTimeAsMillis, Boolean>
			mutable;
}
