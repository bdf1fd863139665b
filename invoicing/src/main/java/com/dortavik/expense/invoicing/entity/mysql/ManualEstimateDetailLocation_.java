/*
 * Static JPA metamodel for ManualEstimateDetailLocation that gives type-checked attribute handles
 * for Criteria queries. The persistence provider fills these volatile fields when the metamodel
 * starts.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManualEstimateDetailLocation.class)
public abstract class ManualEstimateDetailLocation_ extends BaseAuditableEntity_ {

    public static volatile SingularAttribute<ManualEstimateDetailLocation,
            ManualEstimateDetail> manualEstimateDetail;
    public static volatile SingularAttribute<ManualEstimateDetailLocation, String> ouCode;
}
