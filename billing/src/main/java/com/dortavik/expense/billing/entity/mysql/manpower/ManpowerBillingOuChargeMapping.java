/*
 * Entity holding one charge configured for an OU code and site code under a line of business: its
 * type, amount, basis and service end time, tied to a ManpowerBillingTerm through
 * manpower_billing_term_id. It is the inverse side for the SecurityBook and HousekeepingBook rows
 * that reference it through their manpowerBillingOuChargeMapping field. Both lists load lazily,
 * hold only rows with is_active = 1, and receive every entity operation done on the mapping.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.compass.vendorcontractapi.enums.ChargeBasis;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
@Entity
@Table(name = "manpower_billing_ou_charge_mapping")
public class ManpowerBillingOuChargeMapping extends BaseAuditableEntity {

  @Column(name = "ou_code")
  private String ouCode;

  @Column(name = "site_code")
  private String siteCode;

  /**
   * The enum columns here store constant names, so renaming a LineOfBusiness, ManpowerChargeType
   * or ChargeBasis constant stops existing rows from mapping.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "line_of_business")
  private LineOfBusiness lineOfBusiness;

  @Enumerated(EnumType.STRING)
  @Column(name = "charge_type")
  private ManpowerChargeType chargeType;

  /**
   * BigDecimal keeps exact decimal amounts, unlike double.
   */
  @Column(name = "charge_amount")
  private BigDecimal chargeAmount;

  @Column(name = "service_end_date")
  private Long serviceEndDate;

  @Enumerated(EnumType.STRING)
  @Column(name = "charge_basis")
  private ChargeBasis chargeBasis;

  @OneToMany(mappedBy = "manpowerBillingOuChargeMapping", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<SecurityBook> securityBooks;

  @OneToMany(mappedBy = "manpowerBillingOuChargeMapping", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<HousekeepingBook> housekeepingBooks;

  /**
   * Owning side of the term relation: this field sets manpower_billing_term_id, and the term loads
   * only when first accessed.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "manpower_billing_term_id")
  private ManpowerBillingTerm manpowerBillingTerm;

  /**
   * Appending both book lists calls each book's toString and initialises the lazy collections,
   * while the term is printed only by its id.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("ManpowerBillingOuChargeMapping{");
    sb.append("ouCode='").append(ouCode).append('\'');
    sb.append(", siteCode='").append(siteCode).append('\'');
    sb.append(", lineOfBusiness=").append(lineOfBusiness);
    sb.append(", chargeType=").append(chargeType);
    sb.append(", chargeAmount=").append(chargeAmount);
    sb.append(", securityBooks=").append(securityBooks);
    sb.append(", housekeepingBooks=").append(housekeepingBooks);
    sb.append(", manpowerBillingTermId=").append(CommonUtils.getEntityIdOrNull(this.manpowerBillingTerm));
    sb.append(", createdBy='").append(this.createdBy).append('\'');
    sb.append(", lastUpdatedBy='").append(this.lastUpdatedBy).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
