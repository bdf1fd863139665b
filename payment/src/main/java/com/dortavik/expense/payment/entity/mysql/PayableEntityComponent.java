/*
 * Maps a payable_entity_component row holding an amount, a component type and a scheduled payment
 * day. The row is linked lazily to its PayableEntity and to a PaymentBatch, and Hibernate loads
 * only rows whose is_active is 1.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.annotations.Auditable;
import com.dortavik.expense.payment.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.expense.payment.enums.PayableEntityComponentType;

import java.math.BigDecimal;

import javax.persistence.CascadeType;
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

import org.hibernate.annotations.Where;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "payable_entity_component")
@Where(clause = "is_active = 1")
@Auditable
public class PayableEntityComponent extends OwnerWiseAuditableEntity {

  /**
   * Cascades persist, merge, refresh and detach but not remove, so deleting a component leaves its
   * batch in place. Reassign the batch through this field, since batchId below is never written.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "batch_id")
  private PaymentBatch batch;

  // Read-only view of the batch join column
  @Column(name = "batch_id", updatable = false, insertable = false)
  private Long batchId;

  @Column(name = "associate_id")
  private Long associateId;

  @Column(name = "component_type")
  @Enumerated(EnumType.STRING)
  private PayableEntityComponentType payableEntityComponentType;

  @Column(name = "scheduled_payment_day")
  private Integer scheduledPaymentDay;

  @Column(name = "amount")
  private BigDecimal amount;

  @Column(name = "disputed_reason")
  private String disputedReason;

  /**
   * Owning side of PayableEntity.payableEntityComponents. Setting this field, not adding to the
   * parent's list, fills entity_id. As with batch, removal does not cascade to the parent.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "entity_id")
  private PayableEntity payableEntity;
}
