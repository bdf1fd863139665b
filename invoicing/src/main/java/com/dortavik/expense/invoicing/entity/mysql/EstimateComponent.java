/*
 * Defines the JPA entity for one component row of an estimate. It links to the estimate through
 * the raw estimate_id value rather than a mapped relation, and holds a status, base and
 * outstanding amounts, and remarks. The inherited BaseAuditableEntity columns complete the row.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "estimate_component")
public class EstimateComponent extends BaseAuditableEntity {

  @Column(name = "estimate_id", nullable = false)
  private Long estimateId;

  @Column(name = "component_code", nullable = false)
  private String componentCode;

  /**
   * Stored as the constant name, so renaming an EstimateComponentStatus constant would break
   * existing rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false)
  private EstimateComponentStatus status;

  @Column(name = "base_amount")
  private BigDecimal baseAmount;

  @Column(name = "outstanding_amount")
  private BigDecimal outstandingAmount;

  @Column(name = "remarks")
  private String remarks;
}
