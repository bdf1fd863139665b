/*
 * Defines the JPA entity that attaches one string value to a purchase order component, through a
 * many-to-one link on purchase_order_component_id.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "purchase_order_component_attribute")
public class PurchaseOrderComponentAttribute extends BaseAuditableEntity {

  /**
   * Lazy, so the owning component is loaded only when accessed within an open session.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "purchase_order_component_id")
  private PurchaseOrderComponent purchaseOrderComponent;

  @Column(name = "value")
  private String value;
}
