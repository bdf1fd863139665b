/*
 * Static JPA metamodel for PurchaseOrderTerms, giving typed attribute handles for Criteria queries
 * in place of field-name strings. The persistence provider assigns each static field when the
 * persistence unit starts, so each is null before then. Extending BaseAuditableEntity_ mirrors the
 * entity's inheritance, so audit attributes come from that parent.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.FreightTerm;
import com.dortavik.expense.invoicing.enums.PurchaseOrderDateType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PurchaseOrderTerms.class)
public abstract class PurchaseOrderTerms_ extends BaseAuditableEntity_ {

  /**
   * Each name and type must match the entity field exactly, so a renamed or retyped field needs
   * the same change here.
   */
  public static volatile SingularAttribute<PurchaseOrderTerms, Long> warrantyPeriod;
  public static volatile SingularAttribute<PurchaseOrderTerms, String> specialInstruction;
  public static volatile SingularAttribute<PurchaseOrderTerms, Boolean> isInsuranceVendor;
  public static volatile SingularAttribute<PurchaseOrderTerms, AdvancePaymentTerms> advancePaymentTerms;
  public static volatile SingularAttribute<PurchaseOrderTerms, PurchaseOrder> purchaseOrder;
  public static volatile SingularAttribute<PurchaseOrderTerms, FreightTerm> freightTerms;
  public static volatile SingularAttribute<PurchaseOrderTerms, NonAdvancePaymentTerms> nonAdvancePaymentTerms;
  public static volatile SingularAttribute<PurchaseOrderTerms, Boolean> isOnSite;
  public static volatile SingularAttribute<PurchaseOrderTerms, PurchaseOrderDateType> warrantyStart;
  public static volatile SingularAttribute<PurchaseOrderTerms, BigDecimal> freightCharges;
  public static volatile SingularAttribute<PurchaseOrderTerms, Boolean> isPostFacto;

}
