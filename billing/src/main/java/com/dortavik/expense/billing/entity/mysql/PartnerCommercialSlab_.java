/*
 * JPA static metamodel for PartnerCommercialSlab, filled by the persistence provider at startup.
 * It supports typed Criteria queries on slab bounds, value and the owning commercial.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PartnerCommercialSlab.class)
public abstract class PartnerCommercialSlab_ extends BaseAuditableEntity_ {

    /**
     * Typed as String because it maps the stored colon-joined text, so predicates compare that raw
     * text, not the list the entity getter returns.
     */
    public static volatile SingularAttribute<PartnerCommercialSlab, String> dependentColumns;
    public static volatile SingularAttribute<PartnerCommercialSlab, BigDecimal> from;
    public static volatile SingularAttribute<PartnerCommercialSlab, BigDecimal> to;
    public static volatile SingularAttribute<PartnerCommercialSlab, PartnerBillingCommercial> partnerBillingCommercial;
    public static volatile SingularAttribute<PartnerCommercialSlab, BigDecimal> value;
}
