/*
 * JPA static metamodel for FaujiBillingTerm, giving Criteria queries typed references to its
 * attributes; the provider assigns these static fields when the persistence unit starts, so they
 * are null before that.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FaujiBillingTerm.class)
public abstract class FaujiBillingTerm_ extends BaseAuditableEntity_ {
    /**
     * Each name and type must match the entity field it mirrors; inherited attributes come from
     * BaseAuditableEntity_.
     */
    public static volatile SingularAttribute<FaujiBillingTerm, Long> expiryDate;
    public static volatile SingularAttribute<FaujiBillingTerm, BillingCycle> billingCycle;
    public static volatile SingularAttribute<FaujiBillingTerm, Long> creditPeriod;
    public static volatile SingularAttribute<FaujiBillingTerm, String> contractCode;
    /**
     * A ListAttribute, so Criteria joins on the mapping list are typed by FaujiBillingOuMapping.
     */
    public static volatile ListAttribute<FaujiBillingTerm, FaujiBillingOuMapping> faujiBillingOuMappingList;
    public static volatile SingularAttribute<FaujiBillingTerm, Long> effectiveDate;
    public static volatile SingularAttribute<FaujiBillingTerm, String> vendorCode;
    public static volatile SingularAttribute<FaujiBillingTerm, VendorContractStatus> status;
}
