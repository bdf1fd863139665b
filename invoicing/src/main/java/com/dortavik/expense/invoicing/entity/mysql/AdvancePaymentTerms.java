package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.BillingCycle;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.PaymentInvoiceType;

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

/**
 * Holds advance payment terms.
 */
@Entity
@Table(name = "advance_payment_terms")
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class AdvancePaymentTerms extends BaseAuditableEntity {

  /**
   * Must be set before persisting, since the column is declared non-null.
   */
  @Column(name = "is_recurring", nullable = false)
  private Boolean isRecurring;

  /**
   * Percentage of the total invoice value paid in advance,
   * ex: 50 meaning an advance payment of 50% of total invoice value
   */
  @Column(name = "advance_percent")
  private BigDecimal advancePercent;

  /**
   * Stored by constant name, so renaming a BillingCycle constant leaves old rows unreadable.
   */
  @Column(name = "invoice_period")
  @Enumerated(EnumType.STRING)
  private BillingCycle invoicePeriod;

  @Column(name = "payment_invoice")
  private PaymentInvoiceType paymentInvoiceType;
}
