/*
 * Maps a sequence_identifier row: a counter keyed by entity type and key. Type and key are fixed
 * after insert, while sequence can change.
 */
package com.dortavik.expense.payment.entity.mysql;

import com.dortavik.expense.payment.annotations.Auditable;
import com.dortavik.expense.payment.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.payment.enums.ExpensePaymentEntityType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "sequence_identifier")
@Auditable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SequenceIdentifier extends BaseAuditableEntity {

    /**
     * updatable = false keeps the column out of UPDATE statements, so a change made on a loaded
     * instance is not saved.
     */
    @NotNull
    @Column(name = "entity_type", updatable = false)
    @Enumerated(EnumType.STRING)
    private ExpensePaymentEntityType entityType;

    @NotNull
    @Column(name = "entity_key", updatable = false)
    private String entityKey;

    @NotNull
    @Column(name = "sequence")
    private Integer sequence;
}
