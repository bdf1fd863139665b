/*
 * Embeddable group of four quantity columns, stored inside the owning entity's table. Lombok @Data
 * supplies accessors, equality, hashCode and toString over all four values.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;

@Data
@Embeddable
public class Quantity {

  @Column(name = "total_quantity")
  private BigDecimal total;

  @Column(name = "open_quantity")
  private BigDecimal open;

  @Column(name = "received_quantity")
  private BigDecimal received;

  @Column(name = "damaged_quantity")
  private BigDecimal damaged;
}
