/*
 * Persists one purchase order's commercial terms as a row of purchase_order_terms, linking the
 * order and its advance and non-advance payment terms to warranty, freight, insurance and
 * instruction values. Lombok generates accessors, and equality also compares the auditable base
 * fields.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.FreightTerm;
import com.dortavik.expense.invoicing.enums.PurchaseOrderDateType;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "purchase_order_terms")
@Data
@EqualsAndHashCode(callSuper = true)
public class PurchaseOrderTerms extends BaseAuditableEntity {

    /**
     * This table holds the foreign key for each one-to-one link, so setting the field writes the
     * named join column.
     */
    @OneToOne
    @JoinColumn(name = "purchase_order_id")
    private PurchaseOrder purchaseOrder;

    @OneToOne
    @JoinColumn(name = "advance_payment_id")
    private AdvancePaymentTerms advancePaymentTerms;

    @OneToOne
    @JoinColumn(name = "non_advance_payment_id")
    private NonAdvancePaymentTerms nonAdvancePaymentTerms;

    @Column(name = "warranty_period")
    private Long warrantyPeriod;

    @Column(name = "warranty_start")
    private PurchaseOrderDateType warrantyStart;

    @Column(name = "is_on_site")
    private Boolean isOnSite;

    /**
     * Stored by constant name, so renaming a constant breaks older rows.
     */
    @Column(name = "freight_terms")
    @Enumerated(EnumType.STRING)
    private FreightTerm freightTerms;

    @Column(name = "freight_charges")
    private BigDecimal freightCharges;

    @Column(name = "is_post_facto")
    private Boolean isPostFacto;

    @Column(name = "is_insurance_vendor")
    private Boolean isInsuranceVendor;

    @Column(name = "special_instruction")
    private String specialInstruction;

    @Override
    public String toString() {
        // Replaces Lombok's field listing, so no field here is printed, including the linked
        // entities.
        return "PurchaseOrderTerms{} " + super.toString();
    }

}
