/*
 * Stores one extra charge tied to a Fauji billing OU mapping, with its charge type, amount,
 * applicability and commission percentage, in fauji_billing_additional_charge. Each row points
 * back to its owning FaujiBillingOuMapping, whose faujiBillingAdditionalCharges list loads the
 * active rows.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.fauji.FaujiChargeApplicability;
import com.dortavik.compass.vendorcontractapi.enums.fauji.FaujiChargeType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The Lombok builder sets only the fields declared here, so the inherited audit fields must be set
 * separately.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "fauji_billing_additional_charge")
public class FaujiBillingAdditionalCharge extends BaseAuditableEntity {

  /**
   * This is the owning side of the link: its column holds the foreign key that the mapping's list
   * reads through mappedBy.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fauji_billing_ou_id")
  private FaujiBillingOuMapping faujiBillingOuMapping;
  /**
   * Stored as the enum constant's name, so renaming a constant breaks existing rows.
   */
  @Column(name = "charge_type")
  @Enumerated(EnumType.STRING)
  private FaujiChargeType chargeType;
  @Column(name = "charge_amount")
  private BigDecimal chargeAmount;
  @Column(name = "charge_applicability")
  @Enumerated(EnumType.STRING)
  private FaujiChargeApplicability faujiChargeApplicability;
  @Column(name = "commission_percentage")
  private BigDecimal commissionPercent;

  @Override
  public String toString() {
    // Only the mapping's id is printed, not the mapping, so printing a mapping with its loaded
    // charges does not recurse back into the mapping.
    return "FaujiBillingAdditionalCharge{" +
        "faujiBillingOuMappingId=" + CommonUtils.getEntityIdOrNull(faujiBillingOuMapping) +
        ", chargeType=" + chargeType +
        ", chargeAmount=" + chargeAmount +
        ", faujiChargeApplicability=" + faujiChargeApplicability +
        ", commissionPercent=" + commissionPercent +
        ", createdBy='" + createdBy + '\'' +
        ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
        '}';
  }
}
