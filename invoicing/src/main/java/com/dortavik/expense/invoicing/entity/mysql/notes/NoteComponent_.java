/*
 * Static metamodel for NoteComponent. The JPA provider fills these static attributes at startup,
 * so Criteria queries can filter and sort by these fields with checked types.
 */
package com.dortavik.expense.invoicing.entity.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NoteComponent.class)
public abstract class NoteComponent_ extends BaseAuditableEntity_ {
  public static volatile SingularAttribute<NoteComponent, Long> noteId;
  public static volatile SingularAttribute<NoteComponent, String> componentCode;

  /**
   * Typed by EstimateComponentStatus, so Criteria comparisons on it must pass that enum, not a
   * string.
   */
  public static volatile SingularAttribute<NoteComponent, EstimateComponentStatus> status;
  public static volatile SingularAttribute<NoteComponent, BigDecimal> baseAmount;
  public static volatile SingularAttribute<NoteComponent, BigDecimal> gst;
  public static volatile SingularAttribute<NoteComponent, BigDecimal> totalAmount;

}
