/*
 * Static metamodel for ManpowerBook. It extends ExpenseBook_, so Criteria queries get the
 * inherited attributes and the manpower-specific ones in typed form.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import com.dortavik.expense.billing.entity.mysql.fauji.AttendanceSheet;
import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingOuChargeMapping;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManpowerBook.class)
public abstract class ManpowerBook_ extends ExpenseBook_ {

  public static volatile SingularAttribute<ManpowerBook, ManpowerBillingOuChargeMapping>
      manpowerBillingOuChargeMapping;
  public static volatile SingularAttribute<ManpowerBook, AttendanceSheet> attendanceSheet;
  /**
   * The attribute is named after the Java field dateId, not after its days_since_epoch column.
   */
  public static volatile SingularAttribute<ManpowerBook, Integer> dateId;
  public static volatile SingularAttribute<ManpowerBook, BigDecimal> attendance;
}
