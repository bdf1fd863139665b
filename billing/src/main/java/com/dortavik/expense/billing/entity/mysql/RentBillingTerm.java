/*
 * JPA entity for the rent_billing_term table, holding one contract's terms: contract and reference
 * codes, operating-unit codes, line of business, the possession, effective and expiry dates as
 * Long values, escalation settings and a contract status. Its vendor mappings form a lazy
 * one-to-many collection that RentBillingVendorMapping owns through its rentBillingTerm field.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Where;

@Entity
@Table(name = "rent_billing_term")
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
@Getter
@Setter
public class RentBillingTerm extends BaseAuditableEntity {


  @Column(name = "contract_code")
  private String contractCode;

  @Column(name = "reference_code")
  private String referenceCode;

  /**
   * Enums are stored by constant name, so renaming a constant breaks existing rows, while
   * reordering the constants does not.
   */
  @Column(name = "expense_type")
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  @Column(name = "ou_code")
  private String ouCode;

  @Column(name = "ou_state_code")
  private String ouStateCode;

  @Column(name = "line_of_business")
  @Enumerated(EnumType.STRING)
  private LineOfBusiness lineOfBusiness;

  @Column(name = "possession_date")
  private Long possessionDate;

  @Column(name = "escalation_applicable")
  private Boolean escalationApplicable;

  @Column(name = "escalation_duration")
  private Integer escalationDuration;

  @Column(name = "escalation_percentage")
  private BigDecimal escalationPercentage;

  @Column(name = "effective_date")
  private Long effectiveDate;

  @Column(name = "expiry_date")
  private Long expiryDate;

  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private VendorContractStatus status;

  @OneToMany(mappedBy = "rentBillingTerm", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<RentBillingVendorMapping> rentBillingVendorMapping;

}
