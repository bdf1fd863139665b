/*
 * Static JPA metamodel for CommercialSlab, filled by the persistence provider at startup and used
 * in Criteria queries to refer to the slab's fields with their Java types.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.SlabType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("unused")
@StaticMetamodel(CommercialSlab.class)
public abstract class CommercialSlab_ extends BaseAuditableEntity_ {

    /**
     * These carry the Java field names, so a query on the from_value column is written against
     * from.
     */
    public static volatile SingularAttribute<CommercialSlab, BigDecimal> from;
    public static volatile SingularAttribute<CommercialSlab, BigDecimal> to;
    public static volatile SingularAttribute<CommercialSlab, BigDecimal> value;
    public static volatile SingularAttribute<CommercialSlab, Long> referenceId;
    public static volatile SingularAttribute<CommercialSlab, SlabType> slabType;

}
