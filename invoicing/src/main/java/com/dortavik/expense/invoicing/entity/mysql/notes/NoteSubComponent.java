/*
 * Maps a row of note_sub_component, one typed part of a note component linked by noteComponentId.
 * Each row holds a base amount, the four amounts igst, cgst, sgst and ugst, and a total.
 */
package com.dortavik.expense.invoicing.entity.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "note_sub_component")
public class NoteSubComponent extends BaseAuditableEntity {

    @Column(name = "note_component_id", nullable = false)
    private Long noteComponentId;

    @Column(name = "type", nullable = false)
    private String type;

    /**
     * A Boolean wrapper, so it may be null as well as true or false. Lombok names its getter
     * getIsFixedCharge, not isFixedCharge.
     */
    @Column(name = "is_fixed_charge")
    private Boolean isFixedCharge;

    @Column(name = "base_amount", nullable = false)
    private BigDecimal baseAmount;

    @Column(name = "igst", nullable = false)
    private BigDecimal igst;

    @Column(name = "cgst", nullable = false)
    private BigDecimal cgst;

    @Column(name = "sgst", nullable = false)
    private BigDecimal sgst;

    @Column(name = "ugst", nullable = false)
    private BigDecimal ugst;

    @Column(name = "total_amount", nullable = false)
    private BigDecimal totalAmount;
}
