/*
 * Static JPA metamodel for PaymentBatchDetail, giving typed attribute handles for Criteria queries
 * such as filtering by paymentStatus or joining to paymentBatch.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.payment.enums.BatchPaymentMethod;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The persistence provider assigns these static fields when the entity manager factory starts, so
 * they are null before that. Each name and type must match the entity field, so a field renamed or
 * retyped in PaymentBatchDetail must be changed here too.
 */
@StaticMetamodel(PaymentBatchDetail.class)
public abstract class PaymentBatchDetail_ extends BaseAuditableEntity_ {

    public static volatile SingularAttribute<PaymentBatchDetail, String> dortavikAccountIdentifier;
    public static volatile SingularAttribute<PaymentBatchDetail, String> vendorAccountIdentifier;
    public static volatile SingularAttribute<PaymentBatchDetail, Long> ddDate;
    public static volatile SingularAttribute<PaymentBatchDetail, String> ddNumber;
    public static volatile SingularAttribute<PaymentBatchDetail, String> chequeNumber;
    public static volatile SingularAttribute<PaymentBatchDetail, BatchPaymentMethod> batchPaymentMethod;
    public static volatile SingularAttribute<PaymentBatchDetail, Long> chequeDate;
    public static volatile SingularAttribute<PaymentBatchDetail, String> utr;
    public static volatile SingularAttribute<PaymentBatchDetail, String> paymentIdentifier;
    /**
     * Refers to the owning-side association, so a Criteria join from detail to batch goes through
     * payment_batch_id.
     */
    public static volatile SingularAttribute<PaymentBatchDetail, PaymentBatch> paymentBatch;
    public static volatile SingularAttribute<PaymentBatchDetail, String> failureReason;
    public static volatile SingularAttribute<PaymentBatchDetail, Long> paymentDate;
    public static volatile SingularAttribute<PaymentBatchDetail, PaymentEntityStatus> paymentStatus;
    public static volatile SingularAttribute<PaymentBatchDetail, Integer> scheduledPaymentDay;

}
