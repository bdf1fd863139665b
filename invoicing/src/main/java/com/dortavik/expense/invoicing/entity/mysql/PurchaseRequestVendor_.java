/*
 * Static JPA metamodel for PurchaseRequestVendor. The persistence provider fills these static
 * handles at startup, so criteria queries can name the request link, vendor code and vendor name
 * with type checking.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PurchaseRequestVendor.class)
public abstract class PurchaseRequestVendor_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<PurchaseRequestVendor, PurchaseRequest> purchaseRequest;
  public static volatile SingularAttribute<PurchaseRequestVendor, String> vendorCode;
  public static volatile SingularAttribute<PurchaseRequestVendor, String> vendorName;

}
