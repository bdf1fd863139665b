/*
 * JPA static metamodel for BankAccountDetail that lets criteria queries name entity fields with
 * checked types instead of strings; the persistence provider sets these static fields at startup,
 * so they are null before then.
 */
package com.dortavik.expense.payment.entity.mysql;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BankAccountDetail.class)
public abstract class BankAccountDetail_ {

    /**
     * Each attribute name must match the entity field, hence ifcsCode rather than the column name.
     */
    public static volatile SingularAttribute<BankAccountDetail, String> ifcsCode;
    public static volatile SingularAttribute<BankAccountDetail, String> createdBy;
    public static volatile SingularAttribute<BankAccountDetail, String> entityName;
    public static volatile SingularAttribute<BankAccountDetail, Long> createdTimestamp;
    public static volatile SingularAttribute<BankAccountDetail, String> accountIdentifier;
    public static volatile SingularAttribute<BankAccountDetail, String> bankName;
    public static volatile SingularAttribute<BankAccountDetail, Long> id;
    public static volatile SingularAttribute<BankAccountDetail, String> accountNumber;

}
