/*
 * Static metamodel for BusinessPartnerBook. businessPartnerBookCharges is a ListAttribute, usable
 * in Criteria joins from a book to its charge rows.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BusinessPartnerBook.class)
public abstract class BusinessPartnerBook_ extends PartnerExpenseBook_ {

  public static volatile ListAttribute<BusinessPartnerBook, BusinessPartnerBookCharge>
      businessPartnerBookCharges;
}
