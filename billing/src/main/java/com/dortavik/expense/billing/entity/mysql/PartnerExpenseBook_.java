/*
 * JPA static metamodel for PartnerExpenseBook, adding typed attribute handles to those inherited
 * from ExpenseBook_ so criteria queries can name these fields without string literals.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook_;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The JPA provider fills these static fields when the persistence unit starts, so they are null
 * before then, and each field name must match the entity attribute it mirrors.
 */
@StaticMetamodel(PartnerExpenseBook.class)
public abstract class PartnerExpenseBook_ extends ExpenseBook_ {

  public static volatile SingularAttribute<PartnerExpenseBook, String> vendorCode;
  public static volatile SingularAttribute<PartnerExpenseBook, Long> bookTimestamp;
  public static volatile SingularAttribute<PartnerExpenseBook, ODAType> odaType;
  public static volatile SingularAttribute<PartnerExpenseBook, ConsignmentDetails>
      consignmentDetails;
  public static volatile SingularAttribute<PartnerExpenseBook, RunSheet> runSheet;
  public static volatile SingularAttribute<PartnerExpenseBook, PartnerBillingTerm>
      partnerBillingTerm;
}
