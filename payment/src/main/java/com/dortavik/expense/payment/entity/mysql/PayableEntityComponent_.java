/*
 * Static JPA metamodel for PayableEntityComponent, giving Criteria API queries typed references to
 * its attributes. The JPA provider fills these static fields when the persistence unit starts, so
 * they are null before then, and each name must match an entity field.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.entity.mysql.base.OwnerWiseAuditableEntity_;
import com.dortavik.expense.payment.enums.PayableEntityComponentType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PayableEntityComponent.class)
public abstract class PayableEntityComponent_ extends OwnerWiseAuditableEntity_ {

  public static volatile SingularAttribute<PayableEntityComponent, Long> associateId;
  public static volatile SingularAttribute<PayableEntityComponent, BigDecimal> amount;
  public static volatile SingularAttribute<PayableEntityComponent, PaymentBatch> batch;
  public static volatile SingularAttribute<PayableEntityComponent, PayableEntityComponentType>
      payableEntityComponentType;
  public static volatile SingularAttribute<PayableEntityComponent, String> disputedReason;
  /**
   * Refers to the read-only batch_id mirror, so criteria can filter on the batch id without
   * joining the batch.
   */
  public static volatile SingularAttribute<PayableEntityComponent, Long> batchId;
  public static volatile SingularAttribute<PayableEntityComponent, PayableEntity> payableEntity;
  public static volatile SingularAttribute<PayableEntityComponent, Integer> scheduledPaymentDay;
}
