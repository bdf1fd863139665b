/*
 * Static JPA metamodel for ConsignmentAggregatedCustomField; the persistence provider populates
 * these attributes so Criteria queries can filter and join on custom fields by typed attribute
 * rather than by name.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.enums.bp.CustomChargeBasis;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("unused")
@StaticMetamodel(ConsignmentAggregatedCustomField.class)
public abstract class ConsignmentAggregatedCustomField_ extends BaseAuditableEntity_{

    public static volatile SingularAttribute<ConsignmentAggregatedCustomField, BigDecimal> chargeMultiplierPercentage;
    public static volatile SingularAttribute<ConsignmentAggregatedCustomField, CustomChargeBasis> customChargeBasis;
    /**
     * A singular attribute because each custom field points to one parent; joining through it
     * reaches the details row.
     */
    public static volatile SingularAttribute<ConsignmentAggregatedCustomField, ConsignmentAggregatedDetails> consignmentAggregatedDetails;
    public static volatile SingularAttribute<ConsignmentAggregatedCustomField, String> chargeType;
}
