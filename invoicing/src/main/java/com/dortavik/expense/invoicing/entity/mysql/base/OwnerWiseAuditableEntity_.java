/*
 * Adds no attributes; queries on owner-wise entities use the inherited audit and base handles.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(OwnerWiseAuditableEntity.class)
public abstract class OwnerWiseAuditableEntity_ extends BaseAuditableEntity_ {

}
