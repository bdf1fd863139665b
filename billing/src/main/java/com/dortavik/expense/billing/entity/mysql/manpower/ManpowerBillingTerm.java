/*
 * Maps one row of manpower_billing_term as a JPA entity that holds a vendor contract's billing
 * terms. Audit fields come from BaseAuditableEntity. The mapping list is owned by each mapping's
 * manpowerBillingTerm field and loads on first access. It cascades every persistence operation,
 * and the is_active = 1 filter keeps inactive mappings out of it.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.vms.enums.ExpenseType;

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
@Table(name = "manpower_billing_term")
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ManpowerBillingTerm extends BaseAuditableEntity {

  @Column(name = "contract_code")
  private String contractCode;

  @Column(name = "vendor_code")
  private String vendorCode;

  /**
   * Stored as the constant's name, so renaming an ExpenseType constant makes existing rows
   * unreadable; the same holds for status and billingCycle.
   */
  @Column(name = "expense_type")
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private VendorContractStatus status;

  @Column(name = "credit_period")
  private Long creditPeriod;

  @Column(name = "billing_cycle")
  @Enumerated(EnumType.STRING)
  private BillingCycle billingCycle;

  /**
   * effectiveDate and expiryDate are plain Long columns with no date mapping, so callers do any
   * conversion themselves.
   */
  @Column(name = "effective_date")
  private Long effectiveDate;

  @Column(name = "expiry_date")
  private Long expiryDate;

  //bi-directional one-to-many association to ManpowerBillingOuChargeMapping
  @OneToMany(mappedBy = "manpowerBillingTerm", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<ManpowerBillingOuChargeMapping> manpowerBillingOuChargeMappingList;

}
