/*
 * JPA static metamodel for FaujiBillingAdditionalCharge, giving typed attribute handles for
 * Criteria queries; the persistence provider assigns these static fields when it builds the
 * metamodel.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.fauji.FaujiChargeApplicability;
import com.dortavik.compass.vendorcontractapi.enums.fauji.FaujiChargeType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FaujiBillingAdditionalCharge.class)
public abstract class FaujiBillingAdditionalCharge_ extends BaseAuditableEntity_ {

  /**
   * Each handle's name must match the entity's Java field, such as commissionPercent rather than
   * the column commission_percentage, or the provider cannot bind it.
   */
  public static volatile SingularAttribute<FaujiBillingAdditionalCharge, FaujiChargeApplicability> faujiChargeApplicability;
  public static volatile SingularAttribute<FaujiBillingAdditionalCharge, BigDecimal> chargeAmount;
  public static volatile SingularAttribute<FaujiBillingAdditionalCharge, BigDecimal> commissionPercent;
  public static volatile SingularAttribute<FaujiBillingAdditionalCharge, FaujiBillingOuMapping> faujiBillingOuMapping;
  public static volatile SingularAttribute<FaujiBillingAdditionalCharge, FaujiChargeType> chargeType;
}
