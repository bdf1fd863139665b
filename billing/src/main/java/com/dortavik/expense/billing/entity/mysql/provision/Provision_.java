/*
 * Static JPA metamodel for Provision, giving Criteria queries typed handles to each mapped field.
 * The provider assigns these static fields when the persistence unit starts, so they cannot be
 * used before then.
 */
package com.dortavik.expense.billing.entity.mysql.provision;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("unused")
@StaticMetamodel(Provision.class)
public abstract class Provision_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<Provision, String> reference;
  /**
   * Typed with the ExpenseType enum, so Criteria predicates compare against enum constants even
   * though the column holds their names.
   */
  public static volatile SingularAttribute<Provision, ExpenseType> expenseType;
  public static volatile SingularAttribute<Provision, BigDecimal> provisionBooksAmount;
  public static volatile SingularAttribute<Provision, BigDecimal> estimateAmount;
  public static volatile SingularAttribute<Provision, BigDecimal> closingBalance;
  public static volatile SingularAttribute<Provision, BigDecimal> manualProvisionAmount;
  public static volatile SingularAttribute<Provision, BigDecimal> changeLogAmount;
  public static volatile SingularAttribute<Provision, BigDecimal> openingBalance;
  /**
   * Each handle's type argument mirrors the entity field, so changing a field's name or type in
   * Provision needs the matching change here.
   */
  public static volatile SingularAttribute<Provision, Integer> monthSinceEpoch;
}
