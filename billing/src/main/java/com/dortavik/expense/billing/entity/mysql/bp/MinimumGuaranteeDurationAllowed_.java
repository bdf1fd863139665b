/*
 * Static metamodel for MinimumGuaranteeDurationAllowed. It extends BaseAuditableEntity_ with typed
 * attributes for all six mapped fields, so Criteria lookups by vendor, OU, expense type and
 * duration are checked at compile time.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MinimumGuaranteeDurationAllowed.class)
public abstract class MinimumGuaranteeDurationAllowed_ extends BaseAuditableEntity_ {

  /**
   * Typed by the Java enum, so Criteria comparisons take Duration constants, which the STRING
   * mapping turns into their names.
   */
  public static volatile SingularAttribute<MinimumGuaranteeDurationAllowed, Duration>
      duration;
  public static volatile SingularAttribute<MinimumGuaranteeDurationAllowed, Boolean>
      isAllowed;
  public static volatile SingularAttribute<MinimumGuaranteeDurationAllowed, ExpenseType>
      expenseType;
  public static volatile SingularAttribute<MinimumGuaranteeDurationAllowed, Integer>
      durationId;
  public static volatile SingularAttribute<MinimumGuaranteeDurationAllowed, String>
      ouCode;
  public static volatile SingularAttribute<MinimumGuaranteeDurationAllowed, String>
      vendorCode;
}
