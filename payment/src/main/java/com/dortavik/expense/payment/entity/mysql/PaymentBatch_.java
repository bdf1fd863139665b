/*
 * Static JPA metamodel for PaymentBatch, used to build typed Criteria paths over its columns and
 * associations.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PaymentBatch.class)
public abstract class PaymentBatch_ extends BaseAuditableEntity_ {

    public static volatile SingularAttribute<PaymentBatch, String> identifier;
    public static volatile SingularAttribute<PaymentBatch, BigDecimal> amount;
    /**
     * A ListAttribute because the entity field is a List, which lets queries join into the
     * components collection.
     */
    public static volatile ListAttribute<PaymentBatch, PayableEntityComponent> payableEntityComponents;
    public static volatile SingularAttribute<PaymentBatch, Long> entityCount;
    public static volatile SingularAttribute<PaymentBatch, PaymentBatchDetail> paymentBatchDetail;
    public static volatile SingularAttribute<PaymentBatch, String> vendorCode;

}
