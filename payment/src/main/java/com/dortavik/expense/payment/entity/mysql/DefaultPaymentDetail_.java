/*
 * JPA static metamodel for DefaultPaymentDetail, filled by the persistence provider at startup,
 * giving criteria queries typed references to the entity's fields.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.enums.BatchPaymentMethod;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DefaultPaymentDetail.class)
public abstract class DefaultPaymentDetail_ {

    public static volatile SingularAttribute<DefaultPaymentDetail, ExpenseType> expenseType;
    public static volatile SingularAttribute<DefaultPaymentDetail, String> createdBy;
    public static volatile SingularAttribute<DefaultPaymentDetail, Long> createdTimestamp;
    public static volatile SingularAttribute<DefaultPaymentDetail, String> accountIdentifier;
    public static volatile SingularAttribute<DefaultPaymentDetail, Long> id;
    /**
     * Named after the entity field rather than its payment_method column, as every metamodel
     * attribute must be.
     */
    public static volatile SingularAttribute<DefaultPaymentDetail, BatchPaymentMethod> batchPaymentMethod;

}
