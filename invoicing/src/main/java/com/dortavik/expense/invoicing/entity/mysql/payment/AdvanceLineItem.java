/*
 * One required amount, with an optional description, under an AdvanceEntity.
 */
package com.dortavik.expense.invoicing.entity.mysql.payment;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "advance_line_item")
public class AdvanceLineItem extends BaseAuditableEntity {

  /**
   * Owning side of the advance's line item list. The item is attached by setting this reference;
   * adding it to the parent's list alone writes no foreign key.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "advance_entity_id")
  private AdvanceEntity advanceEntity;

  @Column(name = "amount", nullable = false)
  private BigDecimal amount;

  @Column(name = "description")
  private String description;
}
