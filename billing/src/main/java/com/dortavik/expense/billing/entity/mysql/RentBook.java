/*
 * JPA entity for a rent book belonging to one RentBillingVendorMapping, extending ExpenseBook and
 * owning RentBookCharge rows through a lazy, cascading list filtered to is_active = 1.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Setter
@Getter
@NoArgsConstructor
@Builder
@AllArgsConstructor
@Entity
@Table(name = "rent_book")
public class RentBook extends ExpenseBook {

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "rent_billing_vendor_id")
  private RentBillingVendorMapping rentBillingVendorMapping;

  /**
   * The field name differs from the column, so JPQL and Criteria use dateId while native SQL uses
   * days_since_epoch.
   */
  @Column(name = "days_since_epoch")
  private Integer dateId;

  @OneToMany(mappedBy = "rentBook", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<RentBookCharge> rentBookCharges;

  /**
   * Prints the parent mapping by id only, because the mapping's own toString prints its books and
   * would loop back into this one.
   */
  @Override
  public String toString() {
    return "RentBook{" +
        "rentBillingVendorMappingId=" + CommonUtils.getEntityIdOrNull(rentBillingVendorMapping) +
        ", dateId=" + dateId +
        ", rentBookCharges=" + rentBookCharges +
        ", createdBy='" + createdBy + '\'' +
        ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
        '}';
  }
}
