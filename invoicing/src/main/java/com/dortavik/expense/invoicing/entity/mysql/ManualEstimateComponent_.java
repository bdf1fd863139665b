/*
 * Static metamodel for ManualEstimateComponent. The provider assigns each attribute at startup,
 * and criteria queries use them to filter, sort or join on estimate lines without string attribute
 * names.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.AttributionType;
import com.dortavik.expense.invoicing.enums.UOM;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManualEstimateComponent.class)
public abstract class ManualEstimateComponent_ extends BaseAuditableEntity_ {

  /**
   * Attribute names follow the entity fields, not the columns, so unitOfMeasurement maps to column
   * uom and discountInPercentage to column discount.
   */
  public static volatile SingularAttribute<ManualEstimateComponent, UOM>                                      unitOfMeasurement;
  public static volatile SingularAttribute<ManualEstimateComponent, BigDecimal>                               discountInPercentage;
  public static volatile SingularAttribute<ManualEstimateComponent, String>                                hsnCode;
  public static volatile SingularAttribute<ManualEstimateComponent, BigDecimal>                               quantity;
  public static volatile SingularAttribute<ManualEstimateComponent, BigDecimal>                               rate;
  public static volatile SingularAttribute<ManualEstimateComponent, String>                                estimateNumber;
  /**
   * As a singular attribute pointing to an entity, it can serve as a join target from estimate
   * lines to purchase order components.
   */
  public static volatile SingularAttribute<ManualEstimateComponent, PurchaseOrderComponent>                   purchaseOrderComponent;
  public static volatile SingularAttribute<ManualEstimateComponent, BigDecimal>                               gstPercentage;
  public static volatile SingularAttribute<ManualEstimateComponent, String>                                description;
  /**
   * This is a ListAttribute because the entity field is a List, so criteria joins through it reach
   * the attribute rows.
   */
  public static volatile ListAttribute<ManualEstimateComponent, ManualEstimateComponentAttribute> manualEstimateComponentAttributes;
  public static volatile SingularAttribute<ManualEstimateComponent, AttributionType>                          attributionType;

}
