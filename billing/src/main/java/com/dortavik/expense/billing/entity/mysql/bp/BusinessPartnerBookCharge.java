/*
 * Entity for the bp_book_charge table: one rate and value charge row that belongs to a
 * BusinessPartnerBook through bp_book_id.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge;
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

@Entity
@Table(name = "bp_book_charge")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class BusinessPartnerBookCharge extends PartnerBookCharge {

  /**
   * Owning side of the book's charges list. The bp_book_id column is written from this field, so
   * set it when adding a charge to a book.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "bp_book_id")
  private BusinessPartnerBook businessPartnerBook;

  @Override
  public String toString() {
    // Prints only the parent book's id, then appends PartnerBookCharge's toString. Printing the
    // whole book would recurse, because the book's generated toString lists its charges.
    return "BusinessPartnerBookCharge{" +
            "businessPartnerBookId=" + CommonUtils.getEntityIdOrNull(businessPartnerBook) +
            ", createdBy='" + createdBy + '\'' +
            ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
            ", " + super.toString() +
            '}';
  }
}
