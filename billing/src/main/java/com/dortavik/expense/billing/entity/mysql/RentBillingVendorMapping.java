/*
 * JPA entity tying one vendor code and monthly rent to a RentBillingTerm, and owning the RentBook
 * and RentBillingAdditionalCharge rows that point back to it. Both child lists load lazily, hold
 * only rows with is_active = 1, and get every persist, merge or remove applied to this row.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;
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
@Table(name = "rent_billing_vendor_mapping")
public class RentBillingVendorMapping extends BaseAuditableEntity {

  /**
   * This side owns the rent_billing_term_id column, so the term link is saved from this field.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "rent_billing_term_id")
  private RentBillingTerm rentBillingTerm;

  @Column(name = "vendor_code")
  private String vendorCode;

  @Column(name = "monthly_rent")
  private BigDecimal monthlyRent;

  /**
   * The foreign key is written from RentBook.rentBillingVendorMapping, so a book added here must
   * also have that field set; an instance from the builder starts with this list null.
   */
  @OneToMany(mappedBy = "rentBillingVendorMapping", fetch = FetchType.LAZY,
      cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<RentBook> rentBooks;

  @OneToMany(mappedBy = "rentBillingVendorMapping", fetch = FetchType.LAZY,
      cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<RentBillingAdditionalCharge> rentBillingAdditionalCharges;

  @Override
  public String toString() {
    // Printing rentBooks loads the lazy list, so calling this outside an open session can fail.
    return "RentBillingVendorMapping{" +
        "rentBillingTermId=" + CommonUtils.getEntityIdOrNull(rentBillingTerm) +
        ", vendorCode='" + vendorCode + '\'' +
        ", monthlyRent=" + monthlyRent +
        ", rentBooks=" + rentBooks +
        ", rentBillingAdditionalCharges=" + rentBillingAdditionalCharges +
        '}';
  }
}
