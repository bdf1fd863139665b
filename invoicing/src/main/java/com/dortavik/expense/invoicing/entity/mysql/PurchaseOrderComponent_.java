/*
 * Static JPA metamodel for PurchaseOrderComponent. The persistence provider fills in each static
 * field at startup, so Criteria queries can refer to entity attributes with checked types instead
 * of strings. Every field of the entity has a matching attribute here: the three collections as
 * ListAttribute and all the others as SingularAttribute. Inherited audit attributes come from
 * BaseAuditableEntity_.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.AttributionType;
import com.dortavik.expense.invoicing.enums.UOM;
import com.dortavik.vms.enums.ItemType;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PurchaseOrderComponent.class)
public abstract class PurchaseOrderComponent_ extends BaseAuditableEntity_ {
  /**
   * The ListAttribute entries are the paths used for joins from a component to its child rows. The
   * provider binds each entry by name, so renaming an entity field means renaming its entry here
   * as well.
   */
  public static volatile ListAttribute<PurchaseOrderComponent, PurchaseOrderComponentAttribute> purchaseOrderComponentAttributes;
  public static volatile SingularAttribute<PurchaseOrderComponent, ItemType> itemType;
  public static volatile SingularAttribute<PurchaseOrderComponent, String> itemCode;
  public static volatile SingularAttribute<PurchaseOrderComponent, BigDecimal> gstPercentage;
  /**
   * Typed as BigDecimal, so Criteria comparisons on open quantity take BigDecimal operands.
   */
  public static volatile SingularAttribute<PurchaseOrderComponent, BigDecimal> openQuantity;
  public static volatile SingularAttribute<PurchaseOrderComponent, String> itemName;
  public static volatile SingularAttribute<PurchaseOrderComponent, String> manufacturingCatalog;
  public static volatile SingularAttribute<PurchaseOrderComponent, BigDecimal> rate;
  public static volatile SingularAttribute<PurchaseOrderComponent, PurchaseRequestComponent> purchaseRequestComponent;
  public static volatile SingularAttribute<PurchaseOrderComponent, String> justification;
  public static volatile SingularAttribute<PurchaseOrderComponent, String> itemDescription;
  public static volatile SingularAttribute<PurchaseOrderComponent, Long> deliveryEndDate;
  public static volatile SingularAttribute<PurchaseOrderComponent, UOM> unitOfMeasurement;
  public static volatile SingularAttribute<PurchaseOrderComponent, LineOfBusiness> deliveryLineOfBusiness;
  public static volatile ListAttribute<PurchaseOrderComponent, GRN> grn;
  public static volatile SingularAttribute<PurchaseOrderComponent, String> hsnCode;
  public static volatile SingularAttribute<PurchaseOrderComponent, BigDecimal> quantity;
  public static volatile SingularAttribute<PurchaseOrderComponent, String> deliveryLocation;
  public static volatile SingularAttribute<PurchaseOrderComponent, Long> deliveryStartDate;
  public static volatile SingularAttribute<PurchaseOrderComponent, BigDecimal> totalAmount;
  public static volatile ListAttribute<PurchaseOrderComponent, ManualEstimateComponent> manualEstimateComponents;
  public static volatile SingularAttribute<PurchaseOrderComponent, Boolean> forceClose;
  /**
   * Path to the parent order, usable in a join or in a filter such as selecting the components of
   * one purchase order.
   */
  public static volatile SingularAttribute<PurchaseOrderComponent, PurchaseOrder> purchaseOrder;
  public static volatile SingularAttribute<PurchaseOrderComponent, Boolean> taxRecoverable;
  public static volatile SingularAttribute<PurchaseOrderComponent, AttributionType> attributionType;
}
