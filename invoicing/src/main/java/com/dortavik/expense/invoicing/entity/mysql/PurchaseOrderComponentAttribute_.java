/*
 * Static JPA metamodel for PurchaseOrderComponentAttribute. The provider fills in its attributes
 * at startup, so Criteria queries can name the purchaseOrderComponent link and the value column
 * with checked types.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PurchaseOrderComponentAttribute.class)
public abstract class PurchaseOrderComponentAttribute_ extends BaseAuditableEntity_ {
  public static volatile SingularAttribute<PurchaseOrderComponentAttribute, PurchaseOrderComponent> purchaseOrderComponent;
  public static volatile SingularAttribute<PurchaseOrderComponentAttribute, String> value;
}
