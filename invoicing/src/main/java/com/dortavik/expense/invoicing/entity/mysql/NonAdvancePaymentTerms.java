/*
 * Maps non-advance payment terms as a date type plus a list of payment slabs.
 * PaymentSlab.nonAdvancePayment owns the link between the two.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.PurchaseOrderDateType;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Where;

@Entity
@Table(name = "non_advance_payment_terms")
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class NonAdvancePaymentTerms extends BaseAuditableEntity {
  /**
   * Cascade ALL saves and removes slabs along with the terms. The Where clause loads only slabs
   * whose is_active is 1.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "nonAdvancePayment", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<PaymentSlab> paymentSlabs;

  @Column(name = "date_type")
  private PurchaseOrderDateType purchaseOrderDateType;

}
