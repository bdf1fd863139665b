/*
 * JPA static metamodel for PartnerBillingCommercialExceptionalCode. It gives Criteria queries
 * typed handles to its code string and its owning PartnerBillingCommercial. The persistence
 * provider fills these static fields at startup, so they are null before that.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PartnerBillingCommercialExceptionalCode.class)
public abstract class PartnerBillingCommercialExceptionalCode_ extends BaseAuditableEntity_ {

    public static volatile SingularAttribute<PartnerBillingCommercialExceptionalCode, String> code;
    public static volatile SingularAttribute<PartnerBillingCommercialExceptionalCode, PartnerBillingCommercial> partnerBillingCommercial;
}
