/*
 * Static metamodel of ManualEstimateDetail, used to build type-safe Criteria predicates on its
 * columns and to join its locations. Its fields stay null until the persistence provider
 * initializes the metamodel.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.CostCenter;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManualEstimateDetail.class)
public abstract class ManualEstimateDetail_ extends BaseAuditableEntity_ {

    /**
     * lineOfBusiness and costCenter are typed by enums, so predicates on them compare against enum
     * constants rather than strings.
     */
    public static volatile SingularAttribute<ManualEstimateDetail, LineOfBusiness> lineOfBusiness;
    public static volatile SingularAttribute<ManualEstimateDetail, String> purchaseOrderCode;
    public static volatile SingularAttribute<ManualEstimateDetail, String> estimateNumber;
    public static volatile SingularAttribute<ManualEstimateDetail, CostCenter> costCenter;
    public static volatile SingularAttribute<ManualEstimateDetail, String> expenseComponent;
    /**
     * locations is a ListAttribute, so a query reaches ManualEstimateDetailLocation rows through a
     * join rather than a plain path get.
     */
    public static volatile ListAttribute<ManualEstimateDetail, ManualEstimateDetailLocation>
            locations;

}
