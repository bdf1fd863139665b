/*
 * Static JPA metamodel for RfqLineItem, inheriting the base line-item attributes from
 * BaseLineItemEntity_. The persistence provider fills these handles at startup so Criteria queries
 * can name the entity's fields with type checking instead of strings.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseLineItemEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RfqLineItem.class)
public abstract class RfqLineItem_ extends
    BaseLineItemEntity_ {

  public static volatile SingularAttribute<RfqLineItem, BigDecimal> quantity;
  public static volatile SingularAttribute<RfqLineItem, BigDecimal> itemGst;
  public static volatile SingularAttribute<RfqLineItem, Rfq> rfq;
  public static volatile ListAttribute<RfqLineItem, ResponseLineItemMapping>
      responseLineItemMappings;
}
