/*
 * Static metamodel for Rfq, used to build type-checked Criteria queries over its columns and
 * associations. The provider sets these handles at startup, and the audit attributes are inherited
 * from BaseAuditableEntity_.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Rfq.class)
public abstract class Rfq_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<Rfq, Boolean> duplicated;
  public static volatile SingularAttribute<Rfq, String> code;
  /**
   * Typed as Long rather than a date type, so query predicates compare it against numeric values.
   */
  public static volatile SingularAttribute<Rfq, Long> quotationCutoffDate;
  public static volatile SingularAttribute<Rfq, String> deliveryLocation;
  public static volatile SingularAttribute<Rfq, String> optimalVendor;
  public static volatile SingularAttribute<Rfq, BigDecimal> minimumAmount;
  public static volatile SingularAttribute<Rfq, String> expenseComponent;
  public static volatile SingularAttribute<Rfq, SpocDetail> spocDetail;
  /**
   * Line items and, below, vendor responses are ListAttributes, so they must be joined to filter
   * an Rfq by their fields.
   */
  public static volatile ListAttribute<Rfq, RfqLineItem> rfqLineItemList;
  public static volatile SingularAttribute<Rfq, Boolean> prCreated;
  public static volatile SingularAttribute<Rfq, String> remarks;
  public static volatile ListAttribute<Rfq, RfqVendorResponse> rfqVendorResponseList;
}
