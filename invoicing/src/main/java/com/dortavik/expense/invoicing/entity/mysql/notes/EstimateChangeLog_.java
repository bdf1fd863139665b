/*
 * Static metamodel for EstimateChangeLog. The JPA provider fills it at startup so that Criteria
 * queries can name its four columns with checked types.
 */
package com.dortavik.expense.invoicing.entity.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EstimateChangeLog.class)
public abstract class EstimateChangeLog_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<EstimateChangeLog, Long> estimateId;
  public static volatile SingularAttribute<EstimateChangeLog, String> estimateNumber;
  public static volatile SingularAttribute<EstimateChangeLog, BigDecimal> differenceAmount;
  /**
   * Declared as Integer because metamodel attributes box the entity's primitive int field.
   */
  public static volatile SingularAttribute<EstimateChangeLog, Integer> unconsumedLogs;

}
