/*
 * Static JPA metamodel for OwnerWiseAuditableEntity; it declares no attributes because its one
 * field is transient.
 */
package com.dortavik.expense.payment.entity.mysql.base;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(OwnerWiseAuditableEntity.class)
public abstract class OwnerWiseAuditableEntity_ extends BaseAuditableEntity_ {

}
