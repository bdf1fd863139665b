/*
 * JPA entity for one row of partner_billing_term. It holds a vendor contract's identifying codes,
 * its effective, expiry and minimum-guarantee expiry values, and the commercials that belong to
 * it.
 */
package com.dortavik.expense.billing.entity.mysql;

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
@Table(name = "partner_billing_term")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class PartnerBillingTerm extends BaseAuditableEntity {

  @Column(name = "contract_code")
  private String contractCode;

  /**
   * Stored as the enum constant's name, so renaming an ExpenseType constant leaves existing rows
   * unreadable.
   */
  @Column(name = "expense_type")
  @Enumerated(EnumType.STRING)
  private ExpenseType expenseType;

  @Column(name = "vendor_code")
  private String vendorCode;

  @Column(name = "ou_code")
  private String ouCode;

  @Column(name = "site_code")
  private String siteCode;

  @Column(name = "effective_date")
  private Long effectiveDate;

  @Column(name = "expiry_date")
  private Long expiryDate;

  @Column(name = "mg_expiry_date")
  private Long minimumGuaranteeExpiryDate;

  /**
   * Only commercials whose is_active equals 1 are loaded into this list, and cascade ALL carries
   * persist, merge and remove from the term to its commercials. The list is lazy and loads on
   * first access, which includes the Lombok toString, since that prints every field.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "partnerBillingTerm", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<PartnerBillingCommercial> partnerBillingCommercials;
}
