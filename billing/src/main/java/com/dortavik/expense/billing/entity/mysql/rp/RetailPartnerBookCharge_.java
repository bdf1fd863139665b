/*
 * Static JPA metamodel for RetailPartnerBookCharge, exposing its book reference for Criteria joins
 * on top of the inherited PartnerBookCharge attributes.
 */
package com.dortavik.expense.billing.entity.mysql.rp;

import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RetailPartnerBookCharge.class)
public abstract class RetailPartnerBookCharge_ extends PartnerBookCharge_ {

    public static volatile SingularAttribute<RetailPartnerBookCharge, RetailPartnerBook> retailPartnerBook;

}
