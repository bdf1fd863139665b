package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.annotation.Generated;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@Generated(value = "org.hibernate.jpamodelgen.JPAMetaModelEntityProcessor")
@StaticMetamodel(RentBillingAdditionalCharge.class)
public abstract class RentBillingAdditionalCharge_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<RentBillingAdditionalCharge, RentBillingVendorMapping> rentBillingVendorMapping;
	public static volatile SingularAttribute<RentBillingAdditionalCharge, String> chargeType;
	public static volatile SingularAttribute<RentBillingAdditionalCharge, BigDecimal> chargeAmount;

}
