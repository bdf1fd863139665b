/*
 * Static JPA metamodel for the GRN entity. The persistence provider fills each static attribute at
 * startup, and Criteria API queries use these fields to refer to GRN attributes by type rather
 * than by string name.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GRN.class)
public abstract class GRN_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<GRN, String>                code;
  public static volatile SingularAttribute<GRN, PurchaseOrderComponent> purchaseOrderComponent;
  public static volatile SingularAttribute<GRN, BigDecimal>            damaged;
  public static volatile SingularAttribute<GRN, String>                invoiceNumber;
  public static volatile SingularAttribute<GRN, BigDecimal>            received;
  /**
   * Typed as Long, so criteria comparisons on the invoice date take Long values.
   */
  public static volatile SingularAttribute<GRN, Long>                  invoiceDate;
  public static volatile SingularAttribute<GRN, String>                remarks;

}
