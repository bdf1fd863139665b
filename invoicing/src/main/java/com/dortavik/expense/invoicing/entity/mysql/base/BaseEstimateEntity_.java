/*
 * Criteria query handles for the persistent fields of the estimate base class, one static per
 * field, with that field's Java type as the second type argument. The JPA provider assigns them
 * when the persistence unit starts, so they are null before that, and a handle whose name no
 * longer matches a field is left unset. Extending the audit holder makes createdBy, lastUpdatedBy
 * and the base entity handles reachable through this class too.
 */
package com.dortavik.expense.invoicing.entity.mysql.base;

import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.InvoiceFlag;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseEstimateEntity.class)
public abstract class BaseEstimateEntity_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<BaseEstimateEntity, BigDecimal> sgst;
	/**
	 * Queries compare this handle against ExpenseType constants, while the column itself holds
	 * their names as text.
	 */
	public static volatile SingularAttribute<BaseEstimateEntity, ExpenseType> expenseType;
	public static volatile SingularAttribute<BaseEstimateEntity, InvoiceFlag> flag;
	public static volatile SingularAttribute<BaseEstimateEntity, BigDecimal> ugst;
	public static volatile SingularAttribute<BaseEstimateEntity, String> estimateNumber;
	public static volatile SingularAttribute<BaseEstimateEntity, Long> dueDate;
	public static volatile SingularAttribute<BaseEstimateEntity, String> actualNumber;
	public static volatile SingularAttribute<BaseEstimateEntity, BigDecimal> cgst;
	public static volatile SingularAttribute<BaseEstimateEntity, String> vendorName;
	public static volatile SingularAttribute<BaseEstimateEntity, BigDecimal> baseAmount;
	public static volatile SingularAttribute<BaseEstimateEntity, BigDecimal> igst;
	public static volatile SingularAttribute<BaseEstimateEntity, String> vendorCode;
	public static volatile SingularAttribute<BaseEstimateEntity, BigDecimal> totalAmount;
	public static volatile SingularAttribute<BaseEstimateEntity, Long> actualDate;
	public static volatile SingularAttribute<BaseEstimateEntity, String> remarks;
	public static volatile SingularAttribute<BaseEstimateEntity, EstimateStatus> status;

}
