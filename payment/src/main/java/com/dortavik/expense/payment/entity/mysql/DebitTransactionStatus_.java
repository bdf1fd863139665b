/*
 * JPA static metamodel for DebitTransactionStatus, giving criteria queries typed handles on its
 * own fields; attributes inherited from BaseEntity come from BaseEntity_, which this class extends
 * to mirror the entity hierarchy.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.entity.mysql.base.BaseEntity_;
import com.dortavik.expense.payment.enums.DebitTransactionMatchedStatus;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DebitTransactionStatus.class)
public abstract class DebitTransactionStatus_ extends BaseEntity_ {

    /**
     * The persistence provider assigns these at startup, so they are null if read earlier.
     */
    public static volatile SingularAttribute<DebitTransactionStatus, BigDecimal> amount;
    public static volatile SingularAttribute<DebitTransactionStatus, String> description;
    public static volatile SingularAttribute<DebitTransactionStatus, Long> batchId;
    public static volatile SingularAttribute<DebitTransactionStatus, Long> paymentDate;
    public static volatile SingularAttribute<DebitTransactionStatus, String> uniqueIdentifier;
    public static volatile SingularAttribute<DebitTransactionStatus, DebitTransactionMatchedStatus> status;

}
