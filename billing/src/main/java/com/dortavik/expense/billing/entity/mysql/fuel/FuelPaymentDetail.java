/*
 * Persists one payment record for a fuel bill in the fuel_payment_detail table, with a status, an
 * optional rejection reason, and due and payment times held as Long values. The class-level
 * Hibernate @Where means every load and query of this entity sees only rows where the is_active
 * column holds.
 */
package com.dortavik.expense.billing.entity.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.BookStatus;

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

@Getter
@Setter
@Entity
@Table(name = "fuel_payment_detail")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Where(clause = "is_active")
public class FuelPaymentDetail extends BaseAuditableEntity {

    /**
     * Stored as the constant's name, so renaming a BookStatus constant stops existing rows from
     * mapping.
     */
    @Column(name = "payment_status")
    @Enumerated(EnumType.STRING)
    private BookStatus paymentStatus;

    @Column(name = "rejection_reason")
    private String rejectionReason;

    @Column(name = "due_date")
    private Long dueDate;

    @Column(name = "payment_date")
    private Long paymentDate;

    /**
     * With cascade ALL, persisting, merging or removing this payment does the same to its bill,
     * and the bill is fetched only when first accessed.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "fuel_bill_detail_id")
    private FuelBillDetail fuelBillDetail;

}
