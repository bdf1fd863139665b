/*
 * Mapped superclass that adds rate and value decimal columns to ExpenseBookCharge for partner
 * charge entities. Its generated toString also includes the superclass fields.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@MappedSuperclass
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public abstract class PartnerBookCharge extends ExpenseBookCharge {

  @Column(name = "rate")
  private BigDecimal rate;

  @Column(name = "value")
  private BigDecimal value;
}
