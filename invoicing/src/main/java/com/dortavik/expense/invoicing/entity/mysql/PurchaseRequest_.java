/*
 * Static JPA metamodel for PurchaseRequest. The persistence provider fills each static handle when
 * it boots, so criteria queries and specifications can refer to request attributes through typed
 * constants rather than strings. Audit and base attributes are inherited from
 * BaseAuditableEntity_. A renamed or retyped field on the entity must be mirrored here, or queries
 * built on these handles fail.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.CostCenter;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.ExpenseNature;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PurchaseRequest.class)
public abstract class PurchaseRequest_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<PurchaseRequest, String> code;
  /**
   * The department attribute is typed by CostCenter, and both line-of-business attributes share
   * the LineOfBusiness enum from the vendor contract API.
   */
  public static volatile SingularAttribute<PurchaseRequest, CostCenter> department;
  public static volatile SingularAttribute<PurchaseRequest, LineOfBusiness> lineOfBusiness;
  public static volatile SingularAttribute<PurchaseRequest, LineOfBusiness> deliveryLineOfBusiness;
  public static volatile SingularAttribute<PurchaseRequest, String> requesterLocation;
  public static volatile SingularAttribute<PurchaseRequest, String> deliveryLocation;
  public static volatile SingularAttribute<PurchaseRequest, String> deliveryState;
  public static volatile SingularAttribute<PurchaseRequest, String> expenseComponent;
  public static volatile SingularAttribute<PurchaseRequest, PurchaseRequestStatus> status;
  public static volatile SingularAttribute<PurchaseRequest, ExpenseNature> expenseNature;
  public static volatile SingularAttribute<PurchaseRequest, BigDecimal> totalAmount;
  public static volatile SingularAttribute<PurchaseRequest, String> rfqCode;
  public static volatile SingularAttribute<PurchaseRequest, Currency> currency;
  /**
   * ListAttribute marks a collection-valued attribute. A criteria join through it yields one row
   * per matching child, so a request with two matching vendors appears twice unless the query is
   * made distinct.
   */
  public static volatile ListAttribute<PurchaseRequest, PurchaseRequestComponent> purchaseRequestComponents;
  public static volatile ListAttribute<PurchaseRequest, PurchaseRequestVendor> purchaseRequestVendors;

}
