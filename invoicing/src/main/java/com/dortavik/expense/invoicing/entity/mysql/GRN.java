/*
 * Defines the JPA entity for the grn table. Each row belongs to one purchase order component and
 * records received and damaged quantities together with the related invoice number and date.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder covers only the fields declared here, so inherited fields must be set afterwards.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "grn")
public class GRN extends BaseAuditableEntity {

  @Column(name = "code")
  private String code;

  /**
   * A lazy many-to-one, so reading the component outside an open session can fail to load it.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "purchase_order_component_id")
  private PurchaseOrderComponent purchaseOrderComponent;

  @Column(name = "received")
  private BigDecimal received;

  @Column(name = "damaged")
  private BigDecimal damaged;

  @Column(name = "invoice_number")
  private String invoiceNumber;

  @Column(name = "invoice_date")
  private Long invoiceDate;

  @Column(name = "remarks")
  private String remarks;

  /**
   * Prints only the code plus the parent's text, so the lazy component is never loaded or recursed
   * into.
   */
  @Override
  public String toString() {
    return "GRN{" + "code='" + code + '\'' + "} " + super.toString();
  }
}
