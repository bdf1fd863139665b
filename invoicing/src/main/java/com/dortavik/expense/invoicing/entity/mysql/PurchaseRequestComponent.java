/*
 * JPA entity for a line item in purchase_request_component. It holds the owning side of the link
 * to its PurchaseRequest and an optional preferred vendor, along with pricing (rate, embedded
 * quantity, GST percentage, total) and an attribution type. It owns lazily loaded lists of active
 * attribute rows and purchase order components, and both link back through their
 * purchaseRequestComponent field.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseLineItemEntity;
import com.dortavik.expense.invoicing.enums.AttributionType;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.Where;

@Data
@Entity
@Table(name = "purchase_request_component")
@EqualsAndHashCode(callSuper = true)
public class PurchaseRequestComponent extends BaseLineItemEntity {

  /**
   * This side writes purchase_request_id, so the component appears in its parent's components list
   * only once this field is set.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "purchase_request_id")
  private PurchaseRequest purchaseRequest;

  /**
   * The key sits in this table's preferred_vendor_id column and may be null.
   */
  @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "preferred_vendor_id")
  @Where(clause = "is_active = 1")
  private PurchaseRequestVendor preferredVendor;

  @Column(name = "justification")
  private String justification;

  @Column(name = "rate")
  private BigDecimal rate;

  @Column(name = "requester_force_close")
  private Boolean requesterForceClose;

  /**
   * Quantity's mapped fields become columns of this same table rather than a separate table.
   */
  @Embedded
  private Quantity quantity;

  @Column(name = "gst_percentage")
  private BigDecimal gstPercentage;

  @Column(name = "total_amount")
  private BigDecimal totalAmount;

  @Column(name = "attribution")
  @Enumerated(EnumType.STRING)
  private AttributionType attributionType;

  /**
   * Attribute rows link back through purchaseRequestComponent, and only those with is_active 1 are
   * loaded.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "purchaseRequestComponent",
      cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<PurchaseRequestComponentAttribute> purchaseRequestComponentAttributes;

  /**
   * Purchase order lines made from this component are likewise limited to active rows.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "purchaseRequestComponent",
      cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<PurchaseOrderComponent> purchaseOrderComponents;

  /**
   * The output adds none of this class's own fields, so printing it does not load any lazy
   * association.
   */
  @Override
  public String toString() {
    return "PurchaseRequestComponent{" + "} " + super.toString();
  }
}
