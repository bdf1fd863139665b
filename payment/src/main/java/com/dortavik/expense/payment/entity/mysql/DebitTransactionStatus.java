/*
 * JPA entity for a debit_transaction_status row storing a debit's unique identifier, amount,
 * description, batch id, payment date and matched status alongside the columns inherited from
 * BaseEntity.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.entity.mysql.base.BaseEntity;
import com.dortavik.expense.payment.enums.DebitTransactionMatchedStatus;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The Lombok builder and all-args constructor cover only the fields declared here, not those of
 * BaseEntity.
 */
@Entity
@Table(name = "debit_transaction_status")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DebitTransactionStatus extends BaseEntity {

    @Column(name = "unique_identifier")
    private String uniqueIdentifier;

    @Column(name = "amount")
    private BigDecimal amount;

    @Column(name = "description")
    private String description;

    @Column(name = "batch_id")
    private Long batchId;

    @Column(name = "payment_date")
    private Long paymentDate;

    /**
     * Stored as the constant's name, so renaming a DebitTransactionMatchedStatus constant breaks
     * existing rows, while reordering does not.
     */
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private DebitTransactionMatchedStatus status;

}
