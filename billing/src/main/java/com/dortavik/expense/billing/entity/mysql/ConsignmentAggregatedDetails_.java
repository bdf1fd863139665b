/*
 * Static JPA metamodel for ConsignmentAggregatedDetails, populated by the persistence provider and
 * used by Criteria queries; attributes of BaseConsignmentChargeEntity are inherited through its
 * own metamodel class.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.entity.mysql.base.BaseConsignmentChargeEntity_;
import com.dortavik.expense.billing.enums.Duration;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("unused")
@StaticMetamodel(ConsignmentAggregatedDetails.class)
public abstract class ConsignmentAggregatedDetails_ extends BaseConsignmentChargeEntity_{

    public static volatile SingularAttribute<ConsignmentAggregatedDetails, Duration> duration;
    public static volatile SingularAttribute<ConsignmentAggregatedDetails, ServiceRequestType> serviceType;
    public static volatile SingularAttribute<ConsignmentAggregatedDetails, String> vendorContractCode;
    /**
     * ListAttribute types match the List fields, so Criteria code joins through these to reach
     * slab or custom field rows.
     */
    public static volatile ListAttribute<ConsignmentAggregatedDetails, PartnerCommercialSlab> partnerCommercialSlabs;
    public static volatile SingularAttribute<ConsignmentAggregatedDetails, Boolean> isDirty;
    public static volatile ListAttribute<ConsignmentAggregatedDetails, ConsignmentAggregatedCustomField> customFields;
    public static volatile SingularAttribute<ConsignmentAggregatedDetails, Integer> durationId;
    /**
     * count maps to the total_count column; queries refer to it by the field name.
     */
    public static volatile SingularAttribute<ConsignmentAggregatedDetails, Long> count;
}
