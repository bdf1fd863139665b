/*
 * Records an advance against an entity, identified by entityIdentifier and typed by EstimateType.
 * It carries vendor, PO, site, GSTIN, amount and payment details, plus its line items.
 * EntityUpdateEventListener sends every insert of this entity to payment after commit, and every
 * update whose status changed.
 */
package com.dortavik.expense.invoicing.entity.mysql.payment;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.PaymentLineItemType;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Getter
@Setter
@Entity
@Table(name = "advance_entity")
public class AdvanceEntity extends BaseAuditableEntity {

  @Column(name = "entity_identifier", nullable = false)
  private String entityIdentifier;

  /**
   * type and status are required and stored by enum name; advanceType is optional.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "type", nullable = false)
  private EstimateType type;

  @Enumerated(EnumType.STRING)
  @Column(name = "advance_type")
  private PaymentLineItemType advanceType;

  @Column(name = "amount")
  private BigDecimal amount;

  @Column(name = "expense_component")
  private String expenseComponent;

  @Column(name = "gstin")
  private String gstin;

  @Column(name = "site_code")
  private String siteCode;

  @Column(name = "po_code")
  private String poCode;

  @Column(name = "vendor_code", nullable = false)
  private String vendorCode;

  @Column(name = "vendor_name")
  private String vendorName;

  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false)
  private EstimateStatus status;

  @Column(name = "payment_date")
  private Long paymentDate;

  @Column(name = "knockoff_date")
  private Long knockoffDate;

  @Column(name = "payment_identifier")
  private String paymentIdentifier;

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "advanceEntity", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<AdvanceLineItem> advanceLineItemList;

  @Override
  public String toString() {
    // Prints only the identifier and the inherited fields, so the lazy line item list is not
    // loaded.
    return "AdvanceEntity{" + "entityIdentifier='" + entityIdentifier + '\'' + "} " + super.toString();
  }
}
