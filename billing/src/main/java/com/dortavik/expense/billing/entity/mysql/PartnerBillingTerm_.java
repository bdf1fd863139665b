/*
 * JPA static metamodel for PartnerBillingTerm, filled by the persistence provider at startup. It
 * gives Criteria queries typed handles to the term's codes, its Long date columns and its
 * commercial list.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PartnerBillingTerm.class)
public abstract class PartnerBillingTerm_ extends BaseAuditableEntity_ {

    public static volatile SingularAttribute<PartnerBillingTerm, Long> expiryDate;
    public static volatile SingularAttribute<PartnerBillingTerm, ExpenseType> expenseType;
    public static volatile SingularAttribute<PartnerBillingTerm, String> siteCode;
    public static volatile SingularAttribute<PartnerBillingTerm, Long> minimumGuaranteeExpiryDate;
    /**
     * Joining through this handle returns one row per commercial, so a term with four commercials
     * comes back four times unless the query uses distinct.
     */
    public static volatile ListAttribute<PartnerBillingTerm, PartnerBillingCommercial> partnerBillingCommercials;
    public static volatile SingularAttribute<PartnerBillingTerm, String> ouCode;
    public static volatile SingularAttribute<PartnerBillingTerm, String> contractCode;
    public static volatile SingularAttribute<PartnerBillingTerm, Long> effectiveDate;
    public static volatile SingularAttribute<PartnerBillingTerm, String> vendorCode;
}
