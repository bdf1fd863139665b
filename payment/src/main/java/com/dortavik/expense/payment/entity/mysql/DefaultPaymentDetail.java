/*
 * JPA entity for a default_payment_detail row pairing an expense type with an account identifier
 * and a batch payment method, plus the creator and creation timestamp.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.enums.BatchPaymentMethod;
import com.dortavik.vms.enums.ExpenseType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "default_payment_detail")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DefaultPaymentDetail {

    /**
     * Generated by the database on insert; null on new instances until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column
    private Long id;

    /**
     * Stored as constant names, so renaming an ExpenseType constant breaks existing rows, while
     * reordering is harmless.
     */
    @Column(name = "expense_type")
    @Enumerated(EnumType.STRING)
    private ExpenseType expenseType;

    @Column(name = "account_identifier")
    private String accountIdentifier;

    /**
     * Criteria queries use the field name batchPaymentMethod, though the column is payment_method.
     */
    @Column(name = "payment_method")
    @Enumerated(EnumType.STRING)
    private BatchPaymentMethod batchPaymentMethod;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_timestamp")
    private Long createdTimestamp;

}
