/*
 * JPA static metamodel for ResponseLineItemMapping that gives type-checked attribute handles for
 * Criteria queries. The JPA provider fills these volatile static fields when the persistence unit
 * starts, so they are null before then.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ResponseLineItemMapping.class)
public  abstract class ResponseLineItemMapping_ extends BaseEntity_ {
	public static volatile SingularAttribute<ResponseLineItemMapping, BigDecimal> rate;
	public static volatile SingularAttribute<ResponseLineItemMapping, RfqVendorResponse> rfqVendorResponse;
	public static volatile SingularAttribute<ResponseLineItemMapping, BigDecimal> gst;
	public static volatile SingularAttribute<ResponseLineItemMapping, RfqLineItem> rfqLineItem;
}
