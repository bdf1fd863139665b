/*
 * Static metamodel for EstimateMatching, filled in by the JPA provider so Criteria queries can
 * refer to its columns through typed attributes instead of string names. Its audit attributes are
 * inherited from BaseAuditableEntity_.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.EstimateMatchingStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EstimateMatching.class)
public abstract class EstimateMatching_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<EstimateMatching, String> hsnCode;
	public static volatile SingularAttribute<EstimateMatching, EstimateType> estimateType;
	public static volatile SingularAttribute<EstimateMatching, Long> uploadDate;
	public static volatile SingularAttribute<EstimateMatching, String> invoiceNumber;
	public static volatile SingularAttribute<EstimateMatching, Boolean> mismatchFlag;
	public static volatile SingularAttribute<EstimateMatching, Long> invoiceDate;
	public static volatile SingularAttribute<EstimateMatching, String> uploadedBy;
	/**
	 * This is a ListAttribute because matchingList is a collection. Joining on it in a Criteria
	 * query yields one row per Matching, so the same EstimateMatching can repeat unless the query
	 * is made distinct.
	 */
	public static volatile ListAttribute<EstimateMatching, Matching> matchingList;
	public static volatile SingularAttribute<EstimateMatching, EstimateMatchingStatus> status;
	public static volatile SingularAttribute<EstimateMatching, String> entityIdentifier;

}
