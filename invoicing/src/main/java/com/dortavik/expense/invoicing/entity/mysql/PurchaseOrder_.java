/*
 * Static JPA metamodel for PurchaseOrder, used to build Criteria queries against that entity with
 * attribute types checked at compile time. The persistence provider assigns every field at
 * startup, and each is null until then. Inherited audit attributes come through
 * BaseAuditableEntity_.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.entity.mysql.rfq.SpocDetail;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.PurchaseOrderType;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Abstract and holding only static fields, so it is never instantiated, and the annotation binds
 * it to PurchaseOrder for the provider.
 */
@StaticMetamodel(PurchaseOrder.class)
public abstract class PurchaseOrder_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<PurchaseOrder, BigDecimal> sgst;
  public static volatile SingularAttribute<PurchaseOrder, String> code;
  public static volatile SingularAttribute<PurchaseOrder, BigDecimal> ugst;
  public static volatile SingularAttribute<PurchaseOrder, Integer> revisionNumber;
  /**
   * Typed Long rather than a date type, so query comparisons on it are numeric.
   */
  public static volatile SingularAttribute<PurchaseOrder, Long> revisionDate;
  public static volatile SingularAttribute<PurchaseOrder, PurchaseOrderType> type;
  public static volatile SingularAttribute<PurchaseOrder, String> dortavikStateCode;
  public static volatile SingularAttribute<PurchaseOrder, BigDecimal> igst;
  public static volatile SingularAttribute<PurchaseOrder, SpocDetail> requesterDetail;
  public static volatile SingularAttribute<PurchaseOrder, String> vendorCode;
  public static volatile SingularAttribute<PurchaseOrder, String> pdfUrl;
  public static volatile SingularAttribute<PurchaseOrder, String> dortavikAddressCode;
  /**
   * Targets the terms entity whose purchaseOrder field points back here, so a query can walk from
   * an order to its freight or warranty values.
   */
  public static volatile SingularAttribute<PurchaseOrder, PurchaseOrderTerms> terms;
  /**
   * A ListAttribute because the entity holds these components in a List, and joining on it yields
   * one result row per component.
   */
  public static volatile ListAttribute<PurchaseOrder, PurchaseOrderComponent> purchaseOrderComponents;
  public static volatile SingularAttribute<PurchaseOrder, Currency> currency;
  public static volatile SingularAttribute<PurchaseOrder, String> vendorAddressCode;
  public static volatile SingularAttribute<PurchaseOrder, String> expenseComponent;
  public static volatile SingularAttribute<PurchaseOrder, BigDecimal> cgst;
  public static volatile SingularAttribute<PurchaseOrder, String> vendorName;
  public static volatile SingularAttribute<PurchaseOrder, BigDecimal> baseAmount;
  public static volatile SingularAttribute<PurchaseOrder, BigDecimal> totalAmount;
  public static volatile SingularAttribute<PurchaseOrder, String> deliveryState;
  public static volatile SingularAttribute<PurchaseOrder, String> dortavikGstin;
  public static volatile SingularAttribute<PurchaseOrder, String> vendorGstin;
  public static volatile SingularAttribute<PurchaseOrder, String> vendorStateCode;
  public static volatile SingularAttribute<PurchaseOrder, PurchaseOrderStatus> status;

}
