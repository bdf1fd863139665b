/*
 * JPA static metamodel for FaujiBillingOuMapping, with one typed handle per persisted field for
 * Criteria queries and joins. The persistence provider assigns these static fields when it builds
 * the metamodel, so they are null until then.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ChargeBasis;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FaujiBillingOuMapping.class)
public abstract class FaujiBillingOuMapping_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<FaujiBillingOuMapping, LineOfBusiness> lineOfBusiness;
  public static volatile SingularAttribute<FaujiBillingOuMapping, String> siteCode;
  /**
   * The two list handles are ListAttribute to match the List-typed collections, and they serve as
   * join paths from a mapping to its books or additional charges.
   */
  public static volatile ListAttribute<FaujiBillingOuMapping, FaujiBook> faujiBooks;
  public static volatile SingularAttribute<FaujiBillingOuMapping, BigDecimal> costPerLabour;
  /**
   * Joining through this handle reaches the term by the fauji_billing_term_id foreign key.
   */
  public static volatile SingularAttribute<FaujiBillingOuMapping, FaujiBillingTerm> faujiBillingTerm;
  public static volatile SingularAttribute<FaujiBillingOuMapping, String> ouCode;
  public static volatile SingularAttribute<FaujiBillingOuMapping, BigDecimal> commissionPercent;
  public static volatile SingularAttribute<FaujiBillingOuMapping, InputType> inputType;
  public static volatile SingularAttribute<FaujiBillingOuMapping, BigDecimal> cargoCharges;
  public static volatile SingularAttribute<FaujiBillingOuMapping, ChargeBasis> chargeBasis;
  public static volatile ListAttribute<FaujiBillingOuMapping, FaujiBillingAdditionalCharge> faujiBillingAdditionalCharges;
  public static volatile SingularAttribute<FaujiBillingOuMapping, Long> serviceEndDate;
}
