/*
 * JPA static metamodel for AdvancePaymentTerms, giving typed handles to its four attributes for
 * Criteria queries; the inherited audit attributes come from BaseAuditableEntity_.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.PaymentInvoiceType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AdvancePaymentTerms.class)
public abstract class AdvancePaymentTerms_ extends BaseAuditableEntity_ {

	/**
	 * The provider fills these static fields when the persistence unit starts, so they are null
	 * before then. Their names must match the entity's field names.
	 */
	public static volatile SingularAttribute<AdvancePaymentTerms, PaymentInvoiceType> paymentInvoiceType;
	public static volatile SingularAttribute<AdvancePaymentTerms, BillingCycle> invoicePeriod;
	public static volatile SingularAttribute<AdvancePaymentTerms, Boolean> isRecurring;
	public static volatile SingularAttribute<AdvancePaymentTerms, BigDecimal> advancePercent;

}
