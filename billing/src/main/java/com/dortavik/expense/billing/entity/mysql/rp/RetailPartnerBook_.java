/*
 * Static JPA metamodel for RetailPartnerBook, exposing its charge list for Criteria joins on top
 * of the inherited PartnerExpenseBook attributes.
 */
package com.dortavik.expense.billing.entity.mysql.rp;

import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RetailPartnerBook.class)
public abstract class RetailPartnerBook_ extends PartnerExpenseBook_ {

    public static volatile ListAttribute<RetailPartnerBook, RetailPartnerBookCharge> retailPartnerBookCharges;

}
