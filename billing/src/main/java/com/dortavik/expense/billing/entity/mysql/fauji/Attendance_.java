/*
 * JPA static metamodel for Attendance, which lets Criteria queries refer to its fields with type
 * checks. The provider fills these fields at startup, and the base-class attributes come from
 * BaseAuditableEntity_.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Attendance.class)
public abstract class Attendance_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<Attendance, String> vendorCode;
  public static volatile SingularAttribute<Attendance, String> ouCode;
  /**
   * This attribute is named after the Java field dateId, not the days_since_epoch column, and is
   * typed Integer to match that field.
   */
  public static volatile SingularAttribute<Attendance, Integer> dateId;
  public static volatile SingularAttribute<Attendance, BigDecimal> attendance;
  public static volatile SingularAttribute<Attendance, String> fileKey;
  public static volatile SingularAttribute<Attendance, ManpowerChargeType> chargeType;
  public static volatile SingularAttribute<Attendance, ExpenseType> expenseType;
  public static volatile SingularAttribute<Attendance, InputType> inputType;
}
