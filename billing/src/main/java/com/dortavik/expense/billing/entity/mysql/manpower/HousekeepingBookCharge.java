/*
 * Entity for one row of housekeeping_book_charge that adds, on top of ExpenseBookCharge, a lazy
 * link to the HousekeepingBook it belongs to.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.utils.CommonUtils;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
@Entity
@Table(name = "housekeeping_book_charge")
public class HousekeepingBookCharge extends ExpenseBookCharge {

  /**
   * Prints the book only as an id through CommonUtils.getEntityIdOrNull. This way, printing a
   * book, whose toString lists its charges, does not recurse back into the book.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("HousekeepingBookCharge{");
    sb.append("housekeepingBookId=").append(CommonUtils
        .getEntityIdOrNull(this.housekeepingBook));
    sb.append(", createdBy='").append(this.createdBy).append('\'');
    sb.append(", lastUpdatedBy='").append(this.lastUpdatedBy).append('\'');
    sb.append('}');
    return sb.toString();
  }

  /**
   * Owning side of the book relation: the value set here is what gets written to
   * housekeeping_book_id.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "housekeeping_book_id")
  private HousekeepingBook housekeepingBook;
}
