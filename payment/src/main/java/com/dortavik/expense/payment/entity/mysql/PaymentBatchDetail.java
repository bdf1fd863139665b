/*
 * Holds the payment state of one batch: its status, account identifiers, payment instrument with
 * its reference numbers and dates, scheduled day and failure reason. It owns the link to
 * PaymentBatch through payment_batch_id. setPaymentDetail fills only the reference fields that
 * match the given method.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.annotations.Auditable;
import com.dortavik.expense.payment.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.payment.enums.BatchPaymentMethod;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;
import com.dortavik.vms.enums.PaymentMethod;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Entity
@Table(name = "payment_batch_detail")
@Where(clause = "is_active = 1")
@Auditable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PaymentBatchDetail extends BaseAuditableEntity {

    /**
     * Stored as the enum name, so renaming a constant stops existing rows from matching.
     */
    @Column(name = "payment_status")
    @Enumerated(EnumType.STRING)
    private PaymentEntityStatus paymentStatus;

    @Column(name = "dortavik_account_identifier")
    private String dortavikAccountIdentifier;

    @Column(name = "vendor_account_identifier")
    private String vendorAccountIdentifier;

    @Column(name = "payment_identifier")
    private String paymentIdentifier;

    /**
     * Uses BatchPaymentMethod, while setPaymentDetail takes a different enum and never writes this
     * field.
     */
    @Column(name = "payment_method")
    @Enumerated(EnumType.STRING)
    private BatchPaymentMethod batchPaymentMethod;

    @Column(name = "cheque_number")
    private String chequeNumber;

    @Column(name = "cheque_date")
    private Long chequeDate;

    @Column(name = "dd_number")
    private String ddNumber;

    @Column(name = "dd_date")
    private Long ddDate;

    @Column(name = "utr")
    private String utr;

    @Column(name = "payment_date")
    private Long paymentDate;

    @Column(name = "scheduled_payment_day")
    private Integer scheduledPaymentDay;

    @Column(name = "failure_reason")
    private String failureReason;

    /**
     * Owning side of the one-to-one. Cascade ALL is set here as well as on PaymentBatch, so
     * persisting either side carries the other.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "payment_batch_id")
    private PaymentBatch paymentBatch;

    /**
     * For example, DD with "123" and 5L sets ddNumber and ddDate. EFT stores only utr and ignores
     * date. Any other method leaves every field unchanged, and a null method throws
     * NullPointerException from the switch. Fields set earlier for another method are not cleared.
     */
    public void setPaymentDetail(PaymentMethod method, String identifier, Long date) {
        switch (method) {
            case DD:
                ddNumber = identifier;
                ddDate = date;
                break;
            case CHEQUE:
                chequeNumber = identifier;
                chequeDate = date;
                break;
            case EFT:
                utr = identifier;
                break;
            default:
        }
    }
}
