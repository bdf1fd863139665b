/*
 * Defines the JPA entity for a charge line under an estimate component, referenced by the raw
 * estimate_component_id. It holds a type label, a fixed-charge flag, base and outstanding amounts,
 * four tax amounts and a total.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "estimate_sub_component")
public class EstimateSubComponent extends BaseAuditableEntity {

  @Column(name = "estimate_component_id", nullable = false)
  private Long estimateComponentId;

  @Column(name = "type", nullable = false)
  private String type;

  /**
   * A boxed Boolean in a nullable column, so the value can be null as well as true or false.
   */
  @Column(name = "is_fixed_charge")
  private Boolean isFixedCharge;

  @Column(name = "base_amount")
  private BigDecimal baseAmount;

  @Column(name = "outstanding_amount")
  private BigDecimal outstandingAmount;

  /**
   * The tax columns and the total are stored as given; nothing in this entity derives one from the
   * others.
   */
  @Column(name = "igst")
  private BigDecimal igst;

  @Column(name = "cgst")
  private BigDecimal cgst;

  @Column(name = "sgst")
  private BigDecimal sgst;

  @Column(name = "ugst")
  private BigDecimal ugst;

  @Column(name = "total_amount")
  private BigDecimal totalAmount;
}
