/*
 * Provides the JPA static metamodel for PurchaseRequestComponent, with typed handles for Criteria
 * queries. It covers the parent request, preferred vendor, pricing and quantity, attribution type,
 * and two lists: attributes and linked purchase order components. The line-item handles come from
 * BaseLineItemEntity_, and the provider fills all of them at start-up.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseLineItemEntity_;
import com.dortavik.expense.invoicing.enums.AttributionType;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PurchaseRequestComponent.class)
public abstract class PurchaseRequestComponent_ extends BaseLineItemEntity_ {

  public static volatile SingularAttribute<PurchaseRequestComponent, PurchaseRequest> purchaseRequest;
  public static volatile SingularAttribute<PurchaseRequestComponent, PurchaseRequestVendor> preferredVendor;
  public static volatile SingularAttribute<PurchaseRequestComponent, String> justification;
  public static volatile SingularAttribute<PurchaseRequestComponent, BigDecimal> rate;
  public static volatile SingularAttribute<PurchaseRequestComponent, Boolean> requesterForceClose;
  /**
   * Quantity has its own type here, unlike rate and totalAmount, which are BigDecimal.
   */
  public static volatile SingularAttribute<PurchaseRequestComponent, Quantity> quantity;
  public static volatile SingularAttribute<PurchaseRequestComponent, BigDecimal> gstPercentage;
  public static volatile SingularAttribute<PurchaseRequestComponent, BigDecimal> totalAmount;
  public static volatile SingularAttribute<PurchaseRequestComponent, AttributionType> attributionType;
  /**
   * ListAttribute handles are used with joins, for example
   * root.join(purchaseRequestComponentAttributes), to filter by attribute values.
   */
  public static volatile ListAttribute<PurchaseRequestComponent, PurchaseRequestComponentAttribute> purchaseRequestComponentAttributes;
  public static volatile ListAttribute<PurchaseRequestComponent, PurchaseOrderComponent> purchaseOrderComponents;

}
