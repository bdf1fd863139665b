/*
 * JPA static metamodel for ChangeLog. The provider sets these attributes so that Criteria queries
 * on change logs refer to entity fields by typed handle instead of by string.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChangeLog.class)
public abstract class ChangeLog_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<ChangeLog, String> bookCode;
	public static volatile SingularAttribute<ChangeLog, ExpenseType> expenseType;
	public static volatile SingularAttribute<ChangeLog, BigDecimal> changeAmount;
	public static volatile SingularAttribute<ChangeLog, BookStatus> bookStatus;
	/**
	 * The attribute uses the Java field name, not the invoicing_applicability column name, so
	 * queries must use this name.
	 */
	public static volatile SingularAttribute<ChangeLog, Boolean> isInvoicingApplicable;
	public static volatile SingularAttribute<ChangeLog, Boolean> isAutoApproved;
	/**
	 * Collection attributes such as this one and changeLogComponents serve as join targets. Any
	 * filter on the components list still applies when it is loaded through the entity.
	 */
	public static volatile ListAttribute<ChangeLog, ChangeLogDetail> changeLogDetails;
	public static volatile ListAttribute<ChangeLog, ChangeLogComponent> changeLogComponents;
}
