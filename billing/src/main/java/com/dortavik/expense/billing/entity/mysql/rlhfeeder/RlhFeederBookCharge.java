/*
 * A JPA entity for rows of the rlh_feeder_book_charge table. It extends ExpenseBookCharge, can be
 * built with Lombok's builder, and ties each charge to the RlhFeederBook it belongs to.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "rlh_feeder_book_charge")
@EqualsAndHashCode(callSuper = true)
@ToString(exclude = "rlhFeederBook")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RlhFeederBookCharge extends ExpenseBookCharge {

  /**
   * This side owns the rlh_feeder_book_id column, so this reference alone decides which book the
   * row belongs to. It loads lazily.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "rlh_feeder_book_id")
  @Getter
  @Setter
  private RlhFeederBook rlhFeederBook;
}
