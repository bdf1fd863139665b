/*
 * Provides the JPA static metamodel for Estimate, with typed attribute handles for Criteria
 * queries. The JPA provider fills these static fields when it starts, and the inherited handles
 * come from BaseEstimateEntity_.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseEstimateEntity_;
import com.dortavik.expense.invoicing.enums.InvoiceType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Estimate.class)
public abstract class Estimate_ extends BaseEstimateEntity_ {

  /**
   * These fields stay null until the metamodel is populated, so they are usable only after the
   * entity manager factory has started.
   */
  public static volatile SingularAttribute<Estimate, InvoiceType> invoiceType;
  /**
   * The dates and billing bounds are typed as Long, so criteria comparisons on them are numeric.
   */
  public static volatile SingularAttribute<Estimate, Long> estimateDate;
  public static volatile SingularAttribute<Estimate, Long> billedFrom;
  public static volatile SingularAttribute<Estimate, Long> billedTo;
  public static volatile SingularAttribute<Estimate, Long> creditPeriod;
  public static volatile SingularAttribute<Estimate, BigDecimal> tds;
  public static volatile SingularAttribute<Estimate, String> dortavikAddressCode;
  public static volatile SingularAttribute<Estimate, String> vendorAddressCode;
  public static volatile SingularAttribute<Estimate, String> dortavikStateCode;
  public static volatile SingularAttribute<Estimate, String> vendorStateCode;
  public static volatile SingularAttribute<Estimate, String> dortavikGstin;
  public static volatile SingularAttribute<Estimate, String> vendorGstin;

}
