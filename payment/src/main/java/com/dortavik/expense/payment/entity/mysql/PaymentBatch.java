/*
 * Maps a payment_batch row that owns a one-to-one detail record and a list of components. Reads of
 * the batch and its components see only rows with is_active = 1. Status lives in the detail, so
 * checkUpdatable reads it through paymentBatchDetail, which is loaded eagerly with the batch.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.annotations.Auditable;
import com.dortavik.expense.payment.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;
import com.dortavik.expense.payment.exception.ExpensePaymentException;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Entity
@Table(name = "payment_batch")
@Where(clause = "is_active = 1")
@Auditable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PaymentBatch extends BaseAuditableEntity {

    @Column(name = "identifier")
    private String identifier;

    @Column(name = "vendor_code")
    private String vendorCode;

    @Column(name = "entity_count")
    private Long entityCount;

    @Column(name = "amount")
    private BigDecimal amount;

    /**
     * The detail side owns the join column. Cascade ALL means saving or removing a batch does the
     * same to its detail.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, mappedBy = "paymentBatch")
    private PaymentBatchDetail paymentBatchDetail;

    /**
     * Loaded on first access, so reading it outside an open session can fail. The component's
     * batch field holds the foreign key.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "batch", cascade = CascadeType.ALL)
    @Where(clause = "is_active = 1")
    private List<PayableEntityComponent> payableEntityComponents;

    /**
     * Returns a new random UUID as 36-character text. It does not set identifier; the caller must.
     */
    public static String generateIdentifier() {
        return UUID.randomUUID().toString();
    }

    /**
     * Throws ExpensePaymentException unless the detail status is READY_FOR_PAYMENT or SCHEDULED. A
     * null status also throws, because equals returns false for null. The detail itself must be
     * non-null.
     */
    public void checkUpdatable() {
        if (!(PaymentEntityStatus.READY_FOR_PAYMENT.equals(this.getPaymentBatchDetail().getPaymentStatus())
                || PaymentEntityStatus.SCHEDULED.equals(this.getPaymentBatchDetail().getPaymentStatus()))) {
            throw new ExpensePaymentException(String.format("can only update/delete scheduled payment having status %s %s",
                    PaymentEntityStatus.READY_FOR_PAYMENT, PaymentEntityStatus.SCHEDULED));
        }
    }
}
