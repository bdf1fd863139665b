/*
 * JPA entity for one charge line on a RentBook, extending ExpenseBookCharge with only the
 * rent_book_id link; this side owns that foreign key, so a charge joins RentBook.rentBookCharges
 * only once this field is set.
 */
package com.dortavik.expense.billing.entity.mysql;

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

@Setter
@Getter
@NoArgsConstructor
@Builder
@AllArgsConstructor
@Entity
@Table(name = "rent_book_charge")
public class RentBookCharge extends ExpenseBookCharge {

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "rent_book_id")
  private RentBook rentBook;

  /**
   * Uses the book's id rather than the book, whose toString prints its charges and would recurse
   * here.
   */
  @Override
  public String toString() {
    return "RentBookCharge{" +
        "rentBookId=" + CommonUtils.getEntityIdOrNull(rentBook) +
        ", createdBy='" + createdBy + '\'' +
        ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
        '}';
  }
}
