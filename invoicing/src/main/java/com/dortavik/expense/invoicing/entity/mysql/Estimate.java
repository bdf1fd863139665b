/*
 * Maps one row of the estimate table onto a JPA entity whose remaining columns come from
 * BaseEstimateEntity. Lombok supplies the accessors, toString and an equals/hashCode that also
 * compares the inherited fields.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseEstimateEntity;
import com.dortavik.expense.invoicing.enums.InvoiceType;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "estimate")
public class Estimate extends BaseEstimateEntity {

  /**
   * Stored as the enum constant's name rather than its ordinal, so reordering constants is
   * harmless but renaming one leaves existing rows unreadable. The name must fit in 64 characters
   * and may not be null.
   */
  @Column(name = "invoice_type", nullable = false, length = 64)
  @Enumerated(EnumType.STRING)
  private InvoiceType invoiceType;

  @Column(name = "estimate_date")
  private Long estimateDate;

  @Column(name = "billed_from")
  private Long billedFrom;

  @Column(name = "billed_to")
  private Long billedTo;

  @Column(name = "credit_period")
  private Long creditPeriod;

  @Column(name = "tds", nullable = false)
  private BigDecimal tds;

  /**
   * Each of these nullable address, state and gstin columns has a vendor counterpart declared just
   * after it.
   */
  @Column(name = "dortavik_address_code")
  private String dortavikAddressCode;

  @Column(name = "vendor_address_code")
  private String vendorAddressCode;

  @Column(name = "dortavik_state_code")
  private String dortavikStateCode;

  @Column(name = "vendor_state_code")
  private String vendorStateCode;

  @Column(name = "dortavik_gstin")
  private String dortavikGstin;

  @Column(name = "vendor_gstin")
  private String vendorGstin;


}
