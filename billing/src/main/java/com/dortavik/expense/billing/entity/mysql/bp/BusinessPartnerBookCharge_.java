/*
 * Static metamodel for BusinessPartnerBookCharge. It adds the typed parent-book association to the
 * inherited PartnerBookCharge_ attributes for joins and filters by book.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BusinessPartnerBookCharge.class)
public abstract class BusinessPartnerBookCharge_ extends PartnerBookCharge_ {

  public static volatile SingularAttribute<BusinessPartnerBookCharge, BusinessPartnerBook>
      businessPartnerBook;
}
