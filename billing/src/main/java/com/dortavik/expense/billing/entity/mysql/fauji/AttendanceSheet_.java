/*
 * JPA static metamodel for AttendanceSheet, which gives Criteria queries typed references to its
 * attributes instead of string names. The persistence provider fills these static fields at
 * startup, so they are null before then.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBook;
import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBook;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AttendanceSheet.class)
public abstract class AttendanceSheet_  extends BaseAuditableEntity_ {
  /**
   * Each name and type must match the entity field exactly. A new AttendanceSheet field needs a
   * matching entry here before typed queries can reach it.
   */
  public static volatile SingularAttribute<AttendanceSheet, Long> expenseFileId;
  public static volatile SingularAttribute<AttendanceSheet, Integer> effectiveDate;
  public static volatile SingularAttribute<AttendanceSheet, Integer> expiryDate;
  public static volatile SingularAttribute<AttendanceSheet, String> vendorCode;
  public static volatile SingularAttribute<AttendanceSheet, String> ouCode;
  public static volatile SingularAttribute<AttendanceSheet, ManpowerChargeType> chargeType;
  public static volatile SingularAttribute<AttendanceSheet, ExpenseType> expenseType;
  /**
   * The three child lists are declared as ListAttribute, which Criteria joins use to reach fauji,
   * security and housekeeping rows.
   */
  public static volatile ListAttribute<AttendanceSheet, FaujiBook> faujiBook;
  public static volatile ListAttribute<AttendanceSheet, SecurityBook> securityBook;
  public static volatile ListAttribute<AttendanceSheet, HousekeepingBook> housekeepingBook;
  public static volatile SingularAttribute<AttendanceSheet, InputType> inputType;
}
