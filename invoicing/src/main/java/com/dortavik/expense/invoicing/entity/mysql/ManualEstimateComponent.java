/*
 * JPA entity for one line of a manual estimate. It holds a description, HSN code, unit, rate,
 * quantity, discount and GST percentages and an attribution type. It links to a purchase order
 * component and owns attribute rows that are saved and removed with it.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.AttributionType;
import com.dortavik.expense.invoicing.enums.UOM;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Where;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "manual_estimate_component")
public class ManualEstimateComponent extends BaseAuditableEntity {

  @Column(name = "estimate_number")
  private String                                      estimateNumber;

  @Column(name = "description")
  private String                                      description;

  @Column(name = "hsn_code")
  private String                                      hsnCode;

  /**
   * The enum constant's name is stored, so renaming a UOM constant leaves existing rows that no
   * longer match it, while reordering constants is harmless.
   */
  @Column(name = "uom")
  @Enumerated(EnumType.STRING)
  private UOM                                         unitOfMeasurement;

  @Column(name = "rate")
  private BigDecimal                                  rate;

  @Column(name = "quantity")
  private BigDecimal                                  quantity;

  /** Stored in percentage
   *
   * If discount of 32 percentage is applicable the value will be 32.*/
  @Column(name = "discount")
  private BigDecimal                                  discountInPercentage;

  /** Stored in percentage
   *
   * If gst of 32 percentage is applicable the value will be 32.*/
  @Column(name = "gst_percentage")
  private BigDecimal                                  gstPercentage;

  /**
   * Stored by constant name, like the unit of measurement, so the same renaming rule applies.
   */
  @Column(name = "attribution")
  @Enumerated(EnumType.STRING)
  private AttributionType                             attributionType;

  /**
   * The owning side is the attribute's manualEstimateComponent field. Cascade ALL carries persist,
   * merge and remove to the attributes, and the Where clause loads only rows with is_active = 1.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "manualEstimateComponent",
      cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<ManualEstimateComponentAttribute>      manualEstimateComponentAttributes;

  /**
   * Cascade ALL on this many-to-one also carries persist, merge and remove from the component to
   * the linked purchase order component.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "purchase_order_component_id")
  private PurchaseOrderComponent                      purchaseOrderComponent;

}
