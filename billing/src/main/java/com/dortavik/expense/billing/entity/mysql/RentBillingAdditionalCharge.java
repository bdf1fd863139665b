/*
 * JPA entity for the rent_billing_additional_charge table, where each row is one typed charge
 * amount tied to a RentBillingVendorMapping through the rent_billing_vendor_id column, with audit
 * fields from BaseAuditableEntity.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;

import javax.persistence.Column;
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
@Table(name = "rent_billing_additional_charge")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class RentBillingAdditionalCharge extends BaseAuditableEntity {


  /**
   * Many charges can share one mapping, and the lazy fetch loads it only on first access, which
   * needs an open persistence context.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "rent_billing_vendor_id")
  private RentBillingVendorMapping rentBillingVendorMapping;

  @Column(name = "charge_type")
  private String chargeType;

  @Column(name = "charge_amount")
  private BigDecimal chargeAmount;

  // Prints only the id of the lazily loaded mapping to avoid initializing it
  @Override
  public String toString() {
    // Lombok's @ToString is not applied here, so this hand-written form can leave out the mapping
    // object; createdBy and lastUpdatedBy come from the base class.
    return "RentBillingAdditionalCharge{"
        + "rentBillingVendorMappingId="
        + CommonUtils.getEntityIdOrNull(rentBillingVendorMapping)
        + ", chargeType='"
        + chargeType
        + '\''
        + ", chargeAmount="
        + chargeAmount
        + ", createdBy='"
        + createdBy
        + '\''
        + ", lastUpdatedBy='"
        + lastUpdatedBy
        + '\''
        + '}';
  }
}
