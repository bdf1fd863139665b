/*
 * Metamodel for PaymentSlab with criteria handles for percentage, period and the nonAdvancePayment
 * association. These static fields are null until the provider populates them.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PaymentSlab.class)
public abstract class PaymentSlab_ extends BaseAuditableEntity_ {

    public static volatile SingularAttribute<PaymentSlab, Long> period;
    public static volatile SingularAttribute<PaymentSlab, BigDecimal> percentage;
    public static volatile SingularAttribute<PaymentSlab, NonAdvancePaymentTerms> nonAdvancePayment;
}
