/*
 * Metamodel for NonAdvancePaymentTerms. paymentSlabs joins to the slabs in criteria queries, and
 * purchaseOrderDateType filters on the date type.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.PurchaseOrderDateType;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NonAdvancePaymentTerms.class)
public abstract class NonAdvancePaymentTerms_ extends BaseAuditableEntity_ {

  public static volatile ListAttribute<NonAdvancePaymentTerms, PaymentSlab> paymentSlabs;
  public static volatile SingularAttribute<NonAdvancePaymentTerms, PurchaseOrderDateType>
      purchaseOrderDateType;

}
