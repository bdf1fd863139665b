/*
 * JPA static metamodel for ChangeLogDetail. The provider fills in these attributes so that
 * Criteria queries can name the detail's columns and its link back to change logs with their types
 * checked.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChangeLogDetail.class)
public abstract class ChangeLogDetail_ extends BaseAuditableEntity_ {
    public static volatile SingularAttribute<ChangeLogDetail, String> fieldName;
    public static volatile SingularAttribute<ChangeLogDetail, String> fieldOldValue;
    public static volatile SingularAttribute<ChangeLogDetail, String> fieldNewValue;
    /**
     * This is a ListAttribute because the entity maps the link as a List, so it is used for
     * collection joins.
     */
    public static volatile ListAttribute<ChangeLogDetail, ChangeLog> changeLog;
}
