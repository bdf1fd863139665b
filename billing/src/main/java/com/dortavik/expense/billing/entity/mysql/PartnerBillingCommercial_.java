/*
 * JPA static metamodel for PartnerBillingCommercial. Each static field is a typed handle that
 * Criteria queries use to name an attribute, and the persistence provider assigns them when the
 * persistence unit starts, so they are null before then. Attributes shared through the auditable
 * base come from BaseAuditableEntity_. Joins toward the billing term, the slabs and the
 * exceptional codes go through the partnerBillingTerm handle and the two list handles.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.ChargeType;
import com.dortavik.compass.vendorcontractapi.enums.ExceptionalGroupType;
import com.dortavik.compass.vendorcontractapi.enums.WeightType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.compass.vendorcontractapi.enums.bp.SlabBillingType;
import com.dortavik.compass.vendorcontractapi.enums.bp.SlabType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.CalculationType;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PartnerBillingCommercial.class)
public abstract class PartnerBillingCommercial_ extends BaseAuditableEntity_ {

    public static volatile SingularAttribute<PartnerBillingCommercial, CalculationType> calculationType;
    public static volatile SingularAttribute<PartnerBillingCommercial, ServiceRequestType> serviceRequestType;
    public static volatile SingularAttribute<PartnerBillingCommercial, PartnerServiceType> partnerServiceType;
    /**
     * The handle named chargeType carries PartnerChargeType, while the vendor contract ChargeType
     * sits under chargeBasis. Choose by the value type the predicate needs, because the names
     * alone do not tell them apart.
     */
    public static volatile SingularAttribute<PartnerBillingCommercial, PartnerChargeType> chargeType;
    public static volatile SingularAttribute<PartnerBillingCommercial, SlabBillingType> slabBillingType;
    /**
     * maxRunDuration and duration share the Duration type, so a predicate built against the wrong
     * one still compiles; only the attribute name separates them.
     */
    public static volatile SingularAttribute<PartnerBillingCommercial, Duration> maxRunDuration;
    public static volatile SingularAttribute<PartnerBillingCommercial, PartnerBillingTerm> partnerBillingTerm;
    public static volatile SingularAttribute<PartnerBillingCommercial, BigDecimal> minimumChargePerSheet;
    public static volatile SingularAttribute<PartnerBillingCommercial, ChargeType> chargeBasis;
    public static volatile SingularAttribute<PartnerBillingCommercial, String> chargeSubType;
    public static volatile SingularAttribute<PartnerBillingCommercial, ExceptionalGroupType> exceptionalGroupType;
    public static volatile SingularAttribute<PartnerBillingCommercial, SlabType> slabType;
    public static volatile SingularAttribute<PartnerBillingCommercial, String> freightComponents;
    public static volatile SingularAttribute<PartnerBillingCommercial, Integer> maxRunCountPerMaxRunDuration;
    public static volatile SingularAttribute<PartnerBillingCommercial, Duration> duration;
    public static volatile SingularAttribute<PartnerBillingCommercial, WeightType> weightType;
    public static volatile SingularAttribute<PartnerBillingCommercial, ODAType> odaType;
    /**
     * List handle for the commercial's slabs; the slab side holds the partnerBillingCommercial
     * reference. A join through it yields one row per slab, so a commercial with three slabs
     * appears three times unless the query deduplicates.
     */
    public static volatile ListAttribute<PartnerBillingCommercial, PartnerCommercialSlab> partnerCommercialSlabs;
    public static volatile SingularAttribute<PartnerBillingCommercial, Integer> floorCutoff;
    /**
     * The same row multiplication applies to exceptional codes, and joining both lists in one
     * query multiplies the counts: 3 slabs and 2 codes give 6 rows per commercial.
     */
    public static volatile ListAttribute<PartnerBillingCommercial, PartnerBillingCommercialExceptionalCode> partnerBillingCommercialExceptionalCodes;
    public static volatile SingularAttribute<PartnerBillingCommercial, BigDecimal> fixedCharge;
    public static volatile SingularAttribute<PartnerBillingCommercial, BigDecimal> maximumChargePerSheet;
    public static volatile SingularAttribute<PartnerBillingCommercial, Boolean> isPerFloor;
}
