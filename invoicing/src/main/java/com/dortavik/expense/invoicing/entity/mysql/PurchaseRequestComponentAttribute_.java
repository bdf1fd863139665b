/*
 * JPA static metamodel for PurchaseRequestComponentAttribute, filled in by the persistence
 * provider, so that Criteria queries can refer to its component link and value type-safely.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PurchaseRequestComponentAttribute.class)
public abstract class PurchaseRequestComponentAttribute_ extends BaseAuditableEntity_ {
	public static volatile SingularAttribute<PurchaseRequestComponentAttribute, PurchaseRequestComponent> purchaseRequestComponent;
	public static volatile SingularAttribute<PurchaseRequestComponentAttribute, String> value;
}
