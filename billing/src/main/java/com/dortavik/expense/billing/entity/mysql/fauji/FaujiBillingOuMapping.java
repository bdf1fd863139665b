/*
 * Stores the billing setup for one OU and site within a line of business, holding labour cost,
 * cargo handling charges, commission percentage, input type, charge basis and service end date, in
 * fauji_billing_ou_mapping. Each mapping belongs to a FaujiBillingTerm and owns two lazily loaded
 * lists, its books and its additional charges. Both lists hold only active rows and cascade every
 * entity operation to their children. The children hold the foreign keys, so a child added to a
 * list also needs its faujiBillingOuMapping set to this mapping, or the link is not written.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ChargeBasis;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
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

import org.hibernate.Hibernate;
import org.hibernate.annotations.Where;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "fauji_billing_ou_mapping")
public class FaujiBillingOuMapping extends BaseAuditableEntity {

  @Column(name = "ou_code")
  private String ouCode;
  @Column(name = "site_code")
  private String siteCode;
  @Column(name = "line_of_business")
  @Enumerated(EnumType.STRING)
  private LineOfBusiness lineOfBusiness;
  @Column(name = "cost_per_labour")
  private BigDecimal costPerLabour;
  /**
   * The Java name differs from the column cargo_handling_charges, and queries and the metamodel
   * use the Java name.
   */
  @Column(name = "cargo_handling_charges")
  private BigDecimal cargoCharges;
  @Column(name = "commission_percentage")
  private BigDecimal commissionPercent;
  @Column(name = "input_type")
  @Enumerated(EnumType.STRING)
  private InputType inputType;
  @Column(name = "service_end_date")
  private Long serviceEndDate;
  @Column(name = "charge_basis")
  @Enumerated(EnumType.STRING)
  private ChargeBasis chargeBasis;

  /**
   * Hibernate adds is_active = 1 to the SQL that loads this list, so inactive books never appear;
   * with cascade ALL, saving or deleting the mapping also saves or deletes the books in the list.
   */
  @OneToMany(mappedBy = "faujiBillingOuMapping", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<FaujiBook> faujiBooks;

  @OneToMany(mappedBy = "faujiBillingOuMapping", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<FaujiBillingAdditionalCharge> faujiBillingAdditionalCharges;


  /**
   * Loaded lazily; the foreign key column fauji_billing_term_id lives in this table.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fauji_billing_term_id")
  private FaujiBillingTerm faujiBillingTerm;


  @Override
  public String toString() {
    // Hibernate.isInitialized stops toString from loading the lazy lists, which would run queries
    // or fail outside an open session; an unloaded list prints as <not loaded>.
    return "FaujiBillingOuMapping{" +
        "ouCode='" + ouCode + '\'' +
        ", siteCode='" + siteCode + '\'' +
        ", lineOfBusiness=" + lineOfBusiness +
        ", costPerLabour=" + costPerLabour +
        ", cargoCharges=" + cargoCharges +
        ", commissionPercent=" + commissionPercent +
        ", inputType=" + inputType +
        ", faujiBooks=" + (Hibernate.isInitialized(faujiBooks) ? faujiBooks : "<not loaded>") +
        ", faujiBillingAdditionalCharges=" + (Hibernate.isInitialized(faujiBillingAdditionalCharges)
            ? faujiBillingAdditionalCharges : "<not loaded>") +
        ", faujiBillingTermId=" + CommonUtils.getEntityIdOrNull(faujiBillingTerm) +
        ", createdBy='" + createdBy + '\'' +
        ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
        '}';
  }

}
