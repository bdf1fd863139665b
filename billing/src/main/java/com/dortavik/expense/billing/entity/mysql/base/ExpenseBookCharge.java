/*
 * Base mapping for a single charge line of an expense book: a fixed-charge flag, a free-text type,
 * an amount and remarks, plus inherited audit stamping. With callSuper, Lombok's toString adds the
 * BaseAuditableEntity output to these four fields.
 */
package com.dortavik.expense.billing.entity.mysql.base;

import java.beans.ConstructorProperties;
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
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"isFixedCharge", "chargeType",
    "chargeAmount", "remarks"})))
public abstract class ExpenseBookCharge extends BaseAuditableEntity {

  @Column(name = "is_fixed_charge")
  private Boolean isFixedCharge;

  @Column(name = "charge_type")
  private String chargeType;

  @Column(name = "charge_amount")
  private BigDecimal chargeAmount;

  @Column(name = "remarks")
  private String remarks;
}
