/*
 * Static JPA metamodel for SequenceIdentifier. Criteria queries can match entityType and entityKey
 * to select one counter row and read or update sequence.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.payment.enums.ExpensePaymentEntityType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SequenceIdentifier.class)
public abstract class SequenceIdentifier_ extends BaseAuditableEntity_ {

    public static volatile SingularAttribute<SequenceIdentifier, Integer> sequence;
    public static volatile SingularAttribute<SequenceIdentifier, ExpensePaymentEntityType> entityType;
    public static volatile SingularAttribute<SequenceIdentifier, String> entityKey;

}
