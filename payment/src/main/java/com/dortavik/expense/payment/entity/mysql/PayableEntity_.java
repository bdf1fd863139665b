/*
 * Static JPA metamodel for PayableEntity, used by Criteria API queries to name its attributes with
 * checked types instead of strings. The JPA provider assigns each static field when the
 * persistence unit starts. Inherited attributes are declared on OwnerWiseAuditableEntity_.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.payment.enums.PayableEntityType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PayableEntity.class)
public abstract class PayableEntity_ extends OwnerWiseAuditableEntity_ {

  public static volatile SingularAttribute<PayableEntity, ExpenseType> expenseType;
  /**
   * A ListAttribute rather than a SingularAttribute because the entity maps a List. Queries use it
   * to join or fetch from a payable entity to its components.
   */
  public static volatile ListAttribute<PayableEntity, PayableEntityComponent>
      payableEntityComponents;
  public static volatile SingularAttribute<PayableEntity, String> vendorSiteCode;
  public static volatile SingularAttribute<PayableEntity, PayableEntityType> entityType;
  /**
   * dueDate and postingDate are typed Long here, matching the entity, so criteria comparisons on
   * them work on numeric values.
   */
  public static volatile SingularAttribute<PayableEntity, Long> dueDate;
  public static volatile SingularAttribute<PayableEntity, String> expenseComponent;
  public static volatile SingularAttribute<PayableEntity, DueStatus> dueStatus;
  public static volatile SingularAttribute<PayableEntity, Long> postingDate;
  public static volatile SingularAttribute<PayableEntity, BigDecimal> disputedAmount;
  public static volatile SingularAttribute<PayableEntity, BigDecimal> unscheduledAmount;
  public static volatile SingularAttribute<PayableEntity, BigDecimal> clearedAmount;
  public static volatile SingularAttribute<PayableEntity, String> entityIdentifier;
  public static volatile SingularAttribute<PayableEntity, String> vendorPaymentIdentifier;
  public static volatile SingularAttribute<PayableEntity, String> vendorCode;
  public static volatile SingularAttribute<PayableEntity, BigDecimal> totalAmount;
  public static volatile SingularAttribute<PayableEntity, String> referenceNumber;
  public static volatile SingularAttribute<PayableEntity, Boolean> isSuggested;
}
