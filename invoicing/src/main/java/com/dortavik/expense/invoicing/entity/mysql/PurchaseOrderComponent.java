/*
 * Maps one line of a purchase order to the purchase_order_component table. Each row holds the
 * item, price, tax, quantity and delivery details for that line. It links up to its purchase order
 * and to the purchase request component it came from. It links down to manual estimate components,
 * attribute rows and GRN rows, and each of those lists loads lazily and holds only active rows.
 * Lombok generates the accessors and equality, except for two members written by hand: the
 * open-quantity setter, which rejects negative values, and toString.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.AttributionType;
import com.dortavik.expense.invoicing.enums.UOM;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.vms.enums.ItemType;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.hibernate.annotations.Where;

@Entity
@Table(name = "purchase_order_component")
@Data
@EqualsAndHashCode(callSuper = true)
public class PurchaseOrderComponent extends BaseAuditableEntity {

  /**
   * Lazy, so the request component is fetched only when first accessed. With CascadeType.ALL, a
   * persist, merge, remove or refresh on this line also reaches that parent row.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "purchase_request_component_id")
  private PurchaseRequestComponent purchaseRequestComponent;

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "purchaseOrderComponent", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<ManualEstimateComponent> manualEstimateComponents;

  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "purchase_order_id")
  private PurchaseOrder purchaseOrder;

  @Column(name = "manufacturing_catalog")
  private String manufacturingCatalog;

  @Column(name = "justification")
  private String justification;

  @Column(name = "item_type")
  @Enumerated(EnumType.STRING)
  private ItemType itemType;

  @Column(name = "item_code")
  private String itemCode;

  @Column(name = "item_name")
  private String itemName;

  @Column(name = "item_description")
  private String itemDescription;

  @Column(name = "hsn_code")
  private String hsnCode;

  @Column(name = "uom")
  @Enumerated(EnumType.STRING)
  private UOM unitOfMeasurement;

  @Column(name = "rate")
  private BigDecimal rate;

  @Column(name = "quantity")
  private BigDecimal quantity;

  @Column(name = "open_quantity")
  private BigDecimal openQuantity;

  @Column(name = "gst_percentage")
  private BigDecimal gstPercentage;

  @Column(name = "total_amount")
  private BigDecimal totalAmount;

  @Column(name = "tax_recoverable")
  private Boolean taxRecoverable;

  @Column(name = "delivery_location")
  private String deliveryLocation;

  @Column(name = "force_close")
  private Boolean forceClose;

  @Column(name = "delivery_line_of_business")
  @Enumerated(EnumType.STRING)
  private LineOfBusiness deliveryLineOfBusiness;

  @Column(name = "delivery_start")
  private Long deliveryStartDate;

  @Column(name = "delivery_end")
  private Long deliveryEndDate;

  @Column(name = "attribution")
  @Enumerated(EnumType.STRING)
  private AttributionType attributionType;

  /**
   * Same pattern as the manual estimates: owned by the child's purchaseOrderComponent field,
   * loaded lazily, and filtered to active rows. The GRN list below follows it too.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "purchaseOrderComponent", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<PurchaseOrderComponentAttribute> purchaseOrderComponentAttributes;

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "purchaseOrderComponent", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<GRN> grn;

  /**
   * Replaces the Lombok setter, so every caller that goes through it gets a range check. For
   * example, -1 throws, while 0 or 5 is stored as given. A null argument fails with
   * NullPointerException at compareTo before any assignment, so the field keeps its previous
   * value.
   */
  public void setOpenQuantity(BigDecimal openQuantity) {
    if (openQuantity.compareTo(BigDecimal.ZERO) < 0) {
      throw new ExpenseInvoicingException("Open quantity cannot be negative");
    }
    this.openQuantity = openQuantity;
  }

  // Fields are left out to avoid loading lazy associations.
  @Override
  public String toString() {
    // The result is a fixed prefix followed by the output of BaseAuditableEntity's own toString.
    return "PurchaseOrderComponent{} " + super.toString();
  }
}
