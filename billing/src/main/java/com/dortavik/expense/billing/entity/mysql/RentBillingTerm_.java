package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import javax.annotation.Generated;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@Generated(value = "org.hibernate.jpamodelgen.JPAMetaModelEntityProcessor")
@StaticMetamodel(RentBillingTerm.class)
public abstract class RentBillingTerm_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<RentBillingTerm, LineOfBusiness> lineOfBusiness;
	public static volatile SingularAttribute<RentBillingTerm, ExpenseType> expenseType;
	public static volatile SingularAttribute<RentBillingTerm, Integer> escalationDuration;
	public static volatile SingularAttribute<RentBillingTerm, String> ouStateCode;
	public static volatile SingularAttribute<RentBillingTerm, String> ouCode;
	public static volatile SingularAttribute<RentBillingTerm, BigDecimal> escalationPercentage;
	public static volatile SingularAttribute<RentBillingTerm, Long> expiryDate;
	public static volatile ListAttribute<RentBillingTerm, RentBillingVendorMapping> rentBillingVendorMapping;
	public static volatile SingularAttribute<RentBillingTerm, Long> possessionDate;
	public static volatile SingularAttribute<RentBillingTerm, String> referenceCode;
	public static volatile SingularAttribute<RentBillingTerm, Boolean> escalationApplicable;
	public static volatile SingularAttribute<RentBillingTerm, String> contractCode;
	public static volatile SingularAttribute<RentBillingTerm, Long> effectiveDate;
	public static volatile SingularAttribute<RentBillingTerm, VendorContractStatus> status;

}
