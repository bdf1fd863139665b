/*
 * Maps one slab of non-advance payment terms, holding a percentage and a period. It is linked to
 * its terms through non_advance_terms_id, the owning side of NonAdvancePaymentTerms.paymentSlabs.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@AllArgsConstructor
@Data
@ToString(exclude = "nonAdvancePayment")
@NoArgsConstructor
@Entity
@Table(name = "payment_slab")
@EqualsAndHashCode(callSuper = true, exclude = "nonAdvancePayment")
public class PaymentSlab extends BaseAuditableEntity {

  /**
   * Only PERSIST and MERGE cascade upward, so saving a slab that holds new terms also saves them,
   * while removing a slab never removes the terms.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
  @JoinColumn(name = "non_advance_terms_id")
  private NonAdvancePaymentTerms nonAdvancePayment;

  @Column(name = "percentage")
  private BigDecimal percentage;

  @Column(name = "period")
  private Long period;

}
